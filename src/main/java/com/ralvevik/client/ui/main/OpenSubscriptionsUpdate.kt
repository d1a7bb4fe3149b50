/*
 * Updates each subscription in order, adding each result into one total with +=, then shows that
 * total once; an empty list shows a default SubscriptionUpdateResult().
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.SubscriptionUpdateResult

internal suspend fun MainViewModel.openSubscriptionsUpdate(validIds: List<String>) {
    var result = SubscriptionUpdateResult()
    validIds.forEach { subId -> result += updateSubscriptionInternal(subId) }
    showSubscriptionUpdateResult(result)
}
