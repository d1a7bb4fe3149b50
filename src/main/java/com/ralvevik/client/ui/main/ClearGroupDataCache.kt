/*
 * Empties groupDataCache while holding cacheMutex, so the clear cannot race other cache writers.
 */
package com.ralvevik.client.ui.main

import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.clearGroupDataCache() {
    cacheMutex.withLock { groupDataCache.clear() }
}
