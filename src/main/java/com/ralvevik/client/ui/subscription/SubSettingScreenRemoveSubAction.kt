/*
 * Remove handler for one cached subscription that either removes it at once or, when confirmation
 * is required, marks it as pending in shared state.
 */
package com.ralvevik.client.ui.subscription

import androidx.compose.runtime.MutableState
import com.ralvevik.client.dto.entities.SubscriptionCache

internal class SubSettingScreenRemoveSubAction(
    private val confirmRemove: Boolean,
    private val subCache: SubscriptionCache,
    private val onRemoveSub: (String) -> Unit,
    private val removeTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (confirmRemove) {
            // Only stores the guid here; onRemoveSub is not called on this path.
            removeTarget.value = subCache.guid
        } else {
            onRemoveSub(subCache.guid)
        }
    }
}
