/*
 * Saves a group's reordered GUID list through dataSource, then puts the matching servers into
 * groupDataCache under cacheMutex.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.moveServerAfterJoin(
    previousPersistenceJob: Job?,
    guids: List<String>,
    groupId: String,
    servers: List<ServersCache>
) {
    // Waits for any earlier persistence job so this write lands after it; a null job means no
    // wait.
    previousPersistenceJob?.join()
    dataSource.encodeServerList(guids, groupId)
    cacheMutex.withLock {
        groupDataCache[groupId] = servers
    }
}
