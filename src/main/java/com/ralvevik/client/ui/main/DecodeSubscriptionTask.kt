/*
 * Performs one suspending read of the given group's stored subscription, returning the nullable
 * result unchanged.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.handler.MmkvManager

internal class DecodeSubscriptionTask(
    private val groupId: String
) {
    suspend fun decode(): SubscriptionItem? {
        // This runs on the caller's dispatcher; no switch to IO happens here.
        return MmkvManager.decodeSubscription(groupId)
    }
}
