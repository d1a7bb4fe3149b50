/*
 * After a test round, optionally sorts servers by test result, then always clears groupDataCache
 * so later reads rebuild it.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.onTestsFinishedClear(round: SmartConnectRoundTracker.Round, scope: CoroutineScope) {
    // The auto-sort setting is treated as on when it has never been stored.
    if (MmkvManager.decodeSettingsBool("pref_auto_sort_after_test", true)) {
        try {
            // An empty groupId sorts every subscription from getSubsList; otherwise only the
            // round's own group is sorted.
            val groups = if (round.groupId.isEmpty()) dataSource.getSubsList() else listOf(round.groupId)
            for (groupId in groups) {
                // Checking the scope before each group stops the loop once the scope is cancelled.
                scope.ensureActive()
                dataSource.sortByTestResultsForSub(groupId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Auto sort after test failed", e)
        }
    }
    cacheMutex.withLock { groupDataCache.clear() }
}
