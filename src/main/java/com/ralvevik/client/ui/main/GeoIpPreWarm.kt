package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache
import com.ralvevik.client.util.GeoIPResolver
import com.ralvevik.client.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

// Resets the round's delay results, drops the group's cached data and pre-resolves GeoIP for the servers' hosts.
internal suspend fun preWarmGeoIp(
    model: MainViewModel,
    round: SmartConnectRoundTracker.Round,
    servers: List<ServersCache>,
    groupId: String,
) {
    model.dataSource.clearAllTestDelayResults(round.candidates)
    model.cacheMutex.withLock {
        model.groupDataCache.remove(groupId)
    }
    try {
        val hosts = servers.mapNotNull { it.profile.server?.takeIf { s -> s.isNotBlank() } }
        // Only hosts of no known country: asking the others again is the 30-minute refresh's work.
        GeoIPResolver.refresh(hosts.filter { GeoIPResolver.countryOf(it) == null })
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being swallowed by the generic
        // catch below.
        throw e
    } catch (e: Exception) {
        // Other resolver failures are only logged, so pre-warming never fails the caller.
        LogUtil.w("com.ralvevik.client", "GeoIP pre-warm failed: ${e.message}")
    }
}
