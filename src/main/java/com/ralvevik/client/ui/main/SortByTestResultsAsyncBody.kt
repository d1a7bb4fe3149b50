/*
 * Sorts servers by test results, then rebuilds the group tabs with a forced refresh and reloads
 * every group. If the setting allows it, the list is then asked to scroll to the top.
 * Non-cancellation failures are logged and shown as an error toast.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.R
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.util.LogUtil
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.sortByTestResultsAsyncBody() {
        try {
            sortByTestResultsInternal()
            cacheMutex.withLock { groupDataCache.clear() }
            setupGroupTab(forceRefresh = true)
            val loadedGroups = _uiState.value.groups.map { it.id }
            reloadAllGroups(loadedGroups)
            // Waits for reloadJob, if one is set, so the scroll signal comes after the reload.
            reloadJob?.join()
            if (MmkvManager.decodeSettingsBool("pref_auto_scroll_to_top", true)) {
                // The tick is a counter, so each request produces a new state value that observers
                // can react to.
                _uiState.update { state -> state.copy(scrollToTopTick = state.scrollToTopTick + 1) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Sort by test results failed", e)
            toastError(R.string.toast_failure)
        }
    }
