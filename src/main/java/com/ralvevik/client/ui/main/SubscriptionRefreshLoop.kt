/*
 * Polls one group's subscription every five seconds until the calling coroutine is cancelled. Each
 * read decodes it from MmkvManager on the IO dispatcher and writes the result into a Compose
 * state, null included.
 */
package com.ralvevik.client.ui.main

import androidx.compose.runtime.MutableState
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class SubscriptionRefreshLoop(
    private val groupId: String,
    private val subState: MutableState<SubscriptionItem?>,
) {
    suspend fun run() {
        // The first read waits a full interval, so nothing loads at once on start.
        delay(REFRESH_DELAY_MS)

        while (true) {
            val decodedSubscription = withContext(Dispatchers.IO) {
                MmkvManager.decodeSubscription(groupId)
            }
            subState.value = decodedSubscription
            delay(REFRESH_DELAY_MS)
        }
    }

    companion object {
        private const val REFRESH_DELAY_MS = 5_000L
    }
}
