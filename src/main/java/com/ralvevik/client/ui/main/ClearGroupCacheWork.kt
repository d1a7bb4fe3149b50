/*
 * Empties the group data cache while holding its mutex, then rebuilds the group tabs.
 */
package com.ralvevik.client.ui.main

import kotlinx.coroutines.sync.withLock

internal suspend fun clearGroupCacheWork(model: MainViewModel) {
    model.cacheMutex.withLock {
        model.groupDataCache.clear()
    }
    model.setupGroupTab(true)
}
