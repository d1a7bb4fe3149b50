/*
 * Rebuilds the group tabs from the data source's subscriptions, loads the selected group first,
 * then preloads the rest in the background. Per-group flows and mutexes for groups no longer
 * listed are dropped, and the UI state gets the new group list, selected group and selected
 * server. Preloading starts from the selected tab's index. initialPageReady is completed on every
 * exit, including failures and the empty-list return, so anything waiting on it is released.
 * Cancellation is rethrown; other exceptions are only logged.
 */
package com.ralvevik.client.ui.main

import androidx.lifecycle.viewModelScope
import com.ralvevik.client.dto.GroupMapItem
import com.ralvevik.client.util.LogUtil
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.setupGroupTabBody(forceRefresh: Boolean, preferredSelectedGroupId: String?) {
        try {
            if (forceRefresh) {
                // A forced refresh empties the cache first so loadGroup below reads fresh data
                // instead of cached entries.
                cacheMutex.withLock { groupDataCache.clear() }
            }
            val groupItems = dataSource.getSubscriptions().map {
                GroupMapItem(it.guid, it.subscription.remarks)
            }
            val selectedId = resolveSelectedGroup(groupItems, preferredSelectedGroupId)
            val validIds = groupItems.map { it.id }.toHashSet()
            // Only ids still present in the subscription list keep their flow and mutex.
            groupPageFlows.keys.removeAll { it !in validIds }
            groupLoadMutexes.keys.removeAll { it !in validIds }
            _uiState.update {
                it.copy(
                    groups = groupItems,
                    selectedGroupId = selectedId,
                    selectedGuid = dataSource.getSelectServer()
                )
            }
            groupItems.forEach { item -> mutableServersForGroup(item.id) }
            if (groupItems.isEmpty()) {
                // With no groups there is nothing to load or preload; the finally block still
                // completes initialPageReady.
                cacheMutex.withLock { groupDataCache.clear() }
                return
            }
            val initialData = loadGroup(selectedId, forceRefresh)
            updateGroupUi(selectedId, initialData)
            if (!initialPageReady.isCompleted) {
                initialPageReady.complete(Unit)
            }
            // If selectedId is not among the items, indexOfFirst gives -1, which is coerced to 0
            // so preloading starts from the first tab.
            val initialIndex = groupItems.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
            val preloadOrder = radialPreloadOrder(groupItems, initialIndex)
            preloadJob = viewModelScope.launch(preloadDispatcher) {
                preloadGroupTabs(this, preloadOrder, forceRefresh)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged as a failure.
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Failed to set up group tabs", e)
        } finally {
            if (!initialPageReady.isCompleted) {
                initialPageReady.complete(Unit)
            }
        }
    }
