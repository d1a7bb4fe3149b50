/*
 * Renders one lazy-list row: it looks up the group at the index, reads its expansion from the
 * shared UI state, and passes the card callbacks bound to that group's subscription id.
 */
package com.ralvevik.client.ui.export

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ExportItemContent(
    private val items: List<ExportGroup>,
    private val state: ExportUiState,
    private val onToggleGroup: (String) -> Unit,
    private val onToggleConfig: (String, String) -> Unit,
    private val onToggleGroupSelected: (String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val group = items[index]
        val isExpanded = group.subscriptionId in state.expandedGroups
        // These are remembered per group and callback, so recomposition reuses the same lambdas
        // until either changes.
        val onToggleExpand = remember(onToggleGroup, group) { { onToggleGroup(group.subscriptionId) } }
        val onConfigToggled = remember(onToggleConfig, group) { { guid: String -> onToggleConfig(group.subscriptionId, guid) } }
        val onGroupSelect = remember(onToggleGroupSelected, group) { { selected: Boolean -> onToggleGroupSelected(group.subscriptionId, selected) } }
        ExportGroupCard(
            group,
            isExpanded,
            onToggleExpand,
            onConfigToggled,
            onGroupSelect
        )
    }
}
