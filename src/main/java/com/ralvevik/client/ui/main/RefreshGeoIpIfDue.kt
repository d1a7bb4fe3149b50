/*
 * Refreshes GeoIP data for each distinct non-blank server host in the stored configs, then reloads
 * every group in the current UI state; unless forced, this runs at most once per 30 minutes.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.util.GeoIPResolver
import com.ralvevik.client.util.LogUtil
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.refreshGeoIpIfDue(force: Boolean) {
    try {
        if (!force) {
            // A missing timestamp reads as 0, so the first check passes; a refresh 10 minutes ago
            // gives 600000 < 1800000 and returns.
            val last = MmkvManager.decodeSettingsLong("pref_geoip_last_refresh", 0L)
            // Refresh at most once every 30 minutes
            if (System.currentTimeMillis() - last < 1800000L) return
            // The timestamp is saved before refreshing, so a failed refresh still waits the full
            // interval; forced calls never touch it.
            MmkvManager.encodeSettings("pref_geoip_last_refresh", System.currentTimeMillis())
        }
        val hosts = MmkvManager.decodeAllServerList().mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.server?.takeIf { it.isNotBlank() }
        }.distinct()
        GeoIPResolver.refresh(hosts)
        val groupIds = _uiState.value.groups.map { it.id }
        reloadAllGroups(groupIds)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.w("com.ralvevik.client", "GeoIP auto refresh failed: ${e.message}")
    }
}
