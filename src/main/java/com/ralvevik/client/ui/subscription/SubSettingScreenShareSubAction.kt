/*
 * Share handler that publishes the subscription's guid and URL as one pair into shared state,
 * where anything observing that state can pick it up.
 */
package com.ralvevik.client.ui.subscription

import androidx.compose.runtime.MutableState
import com.ralvevik.client.dto.entities.SubscriptionCache

internal class SubSettingScreenShareSubAction(private val subCache: SubscriptionCache, private val shareTarget: MutableState<Pair<String, String>?>) : () -> Unit {
    override fun invoke() {
        shareTarget.value = Pair(subCache.guid, subCache.subscription.url)
    }
}
