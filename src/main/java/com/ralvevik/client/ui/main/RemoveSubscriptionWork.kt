/*
 * Deletes the subscription with the given id through MmkvManager.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.handler.MmkvManager

internal fun removeSubscriptionWork(subId: String) {
    MmkvManager.removeSubscription(subId)
}
