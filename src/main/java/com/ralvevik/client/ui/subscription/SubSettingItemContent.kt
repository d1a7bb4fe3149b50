/*
 * Renders one row of the reorderable subscription list. It takes the subscription at the given
 * index and wraps it in a reorderable item keyed by its guid. Inside, it draws the row content and
 * then a divider. The edit and remove callbacks, the confirm flag and the shared share and remove
 * target states are passed unchanged into the row content.
 */
package com.ralvevik.client.ui.subscription

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralvevik.client.dto.entities.SubscriptionCache
import com.ralvevik.client.ui.compose.ItemDivider
import com.ralvevik.client.ui.compose.ReorderableListItem
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

/**
 * 订阅列表项内容
 */
internal class SubSettingItemContent(
    private val items: List<SubscriptionCache>,
    private val reorderableState: ReorderableLazyListState,
    private val viewModel: SubscriptionsViewModel,
    private val onEditSub: (String) -> Unit,
    private val confirmRemove: Boolean,
    private val onRemoveSub: (String) -> Unit,
    private val shareTarget: MutableState<Pair<String, String>?>,
    private val removeTarget: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the list gives an index outside items, so items must be the same list the lazy
        // list was sized from.
        val subCache = items[index]
        // The guid key has to match the key the list uses for this item, so the reorder state can
        // follow the row while it moves.
        scope.ReorderableItem(
            state = reorderableState,
            key = subCache.guid,
        ) { isDragging ->
            ReorderableListItem(
                // The item's reorder scope lets a long press anywhere on the row start a drag.
                scope = this,
                isDragging = isDragging,
            ) {
                // A new row content object is built on each recomposition, and Content is called
                // with it as the receiver.
                Row { with(SubSettingRowContent(
                    subCache = subCache,
                    viewModel = viewModel,
                    onEditSub = onEditSub,
                    confirmRemove = confirmRemove,
                    onRemoveSub = onRemoveSub,
                    shareTarget = shareTarget,
                    removeTarget = removeTarget,
                )) { Content() } }
            }
            // The divider sits inside the reorderable item, so it moves with the row during a
            // drag.
            ItemDivider()
        }
    }
}
