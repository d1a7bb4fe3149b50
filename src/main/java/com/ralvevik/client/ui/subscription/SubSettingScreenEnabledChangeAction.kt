/*
 * Toggle handler that saves one subscription's new enabled state through the view model, keyed by
 * its guid.
 */
package com.ralvevik.client.ui.subscription

import com.ralvevik.client.dto.entities.SubscriptionCache

internal class SubSettingScreenEnabledChangeAction(private val subCache: SubscriptionCache, private val viewModel: SubscriptionsViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Sets the flag on the copy rather than on the cached subscription.
        val subItem = subCache.subscription.copy()
        subItem.enabled = checked
        viewModel.update(subCache.guid, subItem)
    }
}
