/*
 * Fetches a group's server GUIDs from dataSource and builds ServersCache entries from them,
 * without reading groupDataCache.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache

internal suspend fun MainViewModel.groupServersCache(groupId: String): List<ServersCache> {
    val guids = dataSource.getGroupServerGuids(groupId)
    return buildServersCache(guids)
}
