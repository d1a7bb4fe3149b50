/*
 * Loads each subscription's group in the given order and hands each result to the UI one at a
 * time.
 */
package com.ralvevik.client.ui.main

import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun MainViewModel.preloadGroupTabs(
    scope: CoroutineScope,
    preloadOrder: List<String>,
    refresh: Boolean,
) {
    for (subscriptionId in preloadOrder) {
        // Stops before the next load once the scope is cancelled.
        scope.ensureActive()
        delay(32)
        val cache = loadGroup(subscriptionId, refresh)
        updateGroupUi(subscriptionId, cache)
    }
}
