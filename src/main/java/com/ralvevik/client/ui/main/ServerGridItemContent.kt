/*
 * Renders one server cell of a lazy grid as a compact server column, looking the entry up by index
 * in a captured list snapshot and forwarding the selection and action callbacks. When reordering
 * is enabled and a reorder state exists, the cell is wrapped in the reorderable library's item,
 * keyed by the server guid; otherwise it is drawn plain.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.ServersCache
import com.ralvevik.client.ui.compose.ReorderableGridItem
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

/**
 * Grid item content with reorderable wrapper.
 */
class ServerGridItemContent(
    private val items: List<ServersCache>,
    private val canReorder: Boolean,
    private val reorderableGridState: ReorderableLazyGridState?,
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
     * Called once per grid index from a lazy grid item block, and the index must lie within the
     * captured list or the lookup below throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {

        val serverCache = items[index]

        // Built once as a lambda so both branches below draw identical content.
        val itemContent: @Composable () -> Unit = {
            ServerItemColumn(
                serverCache = serverCache,
                selectedGuid = selectedGuid,
                subscriptionId = subscriptionId,
                compactDisplay = true,
                onSelectServer = onSelectServer,
                onEditServer = onEditServer,
                onShareServer = onShareServer,
                onMoreServer = onMoreServer,
                onRemoveServer = onRemoveServer,
                onTestServer = onTestServer,
            )
        }

        // A null state falls back to plain rendering even when reordering is allowed, and the null
        // check lets the state be passed as non-null below.
        if (canReorder && reorderableGridState != null) {
            // Drag tracking uses the server guid as the item key, and isDragging reports whether
            // this cell is being dragged.
            scope.ReorderableItem(
                state = reorderableGridState,
                key = serverCache.guid,
            ) { isDragging ->
                ReorderableGridItem(this, isDragging) {
                    itemContent()
                }
            }
        } else {
            itemContent()
        }
    }
}
