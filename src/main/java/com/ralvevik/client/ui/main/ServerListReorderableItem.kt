/*
 * Draws one server row inside a reorderable list cell. It holds the server entry, the selection
 * state and the action callbacks, and passes them to the row unchanged. The caller supplies the
 * reorderable item scope and the drag flag, and both go to the shared list-item wrapper that hosts
 * the row.
 */
package com.ralvevik.client.ui.main

import androidx.compose.runtime.Composable
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.ServersCache
import com.ralvevik.client.ui.compose.ReorderableListItem
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Server list reorderable item wrapper.
 */
internal class ServerListReorderableItem(
    private val serverCache: ServersCache,
    private val selectedGuid: String,
    private val subscriptionId: String,
    private val onSelectServer: (String) -> Unit,
    private val onEditServer: (String, ProfileItem) -> Unit,
    private val onShareServer: (String, ProfileItem) -> Unit,
    private val onMoreServer: (String, ProfileItem) -> Unit,
    private val onRemoveServer: (String) -> Unit,
    private val onTestServer: (String) -> Unit,
) {
    /**
     * Invoked from a reorderable item's content lambda, which provides the scope and the drag
     * flag.
     */
    @Composable
    operator fun invoke(scope: ReorderableCollectionItemScope, isDragging: Boolean) {
        // The wrapper gets the scope and drag state, so the row below only sees server data and
        // callbacks.
        ReorderableListItem(
            scope = scope,
            isDragging = isDragging,
        ) {
            ServerItemRow(
                serverCache = serverCache,
                selectedGuid = selectedGuid,
                subscriptionId = subscriptionId,
                onSelectServer = onSelectServer,
                onEditServer = onEditServer,
                onShareServer = onShareServer,
                onMoreServer = onMoreServer,
                onRemoveServer = onRemoveServer,
                onTestServer = onTestServer,
            )
        }
    }
}
