/*
 * Callable that, when invoked with no arguments, passes this subscription's guid to the edit
 * callback.
 */
package com.ralvevik.client.ui.subscription

import com.ralvevik.client.dto.entities.SubscriptionCache

internal class SubSettingScreenEditSubAction(private val onEditSub: (String) -> Unit, private val subCache: SubscriptionCache) : () -> Unit {
    override fun invoke() {
        onEditSub(subCache.guid)
    }
}
