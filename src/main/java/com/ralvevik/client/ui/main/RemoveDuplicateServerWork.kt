/*
 * Removes servers whose duplicate identity matches one already seen in the current list, keeping
 * the first of each, then rebuilds the tabs and toasts how many were removed.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.R
import com.ralvevik.client.extension.isComplexType
import com.ralvevik.client.util.LogUtil
import java.util.concurrent.CancellationException

internal fun MainViewModel.removeDuplicateServerWork() {
    try {
        // The seen set holds the identities met so far; the guids to delete are gathered first and
        // removed after the scan.
        val seen = HashSet<Any>()
        val toRemove = ArrayList<String>()
        currentServers().forEach { cache ->
            val profile = cache.profile
            // Complex config types are never removed here. With three servers sharing one
            // identity, the first add returns true and is kept, and the two later adds return
            // false and are queued, so the toast shows 2.
            if (!isComplexType(profile.configType) && !seen.add(profile.duplicateIdentity())) {
                toRemove.add(cache.guid)
            }
        }
        toRemove.forEach(dataSource::removeServer)
        setupGroupTab(true)
        toast(dataSource.getString(R.string.title_del_duplicate_config_count, toRemove.size))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.ralvevik.client", "Delete duplicate failed", e)
        toastError(R.string.toast_failure)
    }
}
