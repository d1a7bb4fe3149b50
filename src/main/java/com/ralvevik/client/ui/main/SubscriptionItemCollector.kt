/*
 * Acts as a flow collector that ignores what each emitted string contains. For every emission it
 * reloads one group's subscription from MmkvManager on the IO dispatcher, then writes the result
 * into a Compose state.
 */
package com.ralvevik.client.ui.main

import androidx.compose.runtime.MutableState
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionItemCollector(
    private val groupId: String,
    private val subState: MutableState<SubscriptionItem?>,
) : FlowCollector<String> {
    // Any emitted value only triggers a reload of this group's subscription.
    override suspend fun emit(value: String) {
        val decodedSubscription = withContext(Dispatchers.IO) {
            MmkvManager.decodeSubscription(groupId)
        }
        // A null result is also written, so it replaces any earlier item.
        subState.value = decodedSubscription
    }
}
