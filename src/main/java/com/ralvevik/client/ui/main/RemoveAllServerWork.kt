/*
 * Deletes either every server or only those currently listed, then starts a cache clear, rebuilds
 * the tabs and toasts the count; any other failure is logged and shown as a failure toast.
 */
package com.ralvevik.client.ui.main

import androidx.lifecycle.viewModelScope
import com.ralvevik.client.R
import com.ralvevik.client.util.LogUtil
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal fun MainViewModel.removeAllServerWork() {
    try {
        // Without a selected group or keyword filter everything goes; otherwise only the listed servers.
        val removed = if (uiState.value.selectedGroupId.isEmpty() && keywordFilter.isEmpty()) {
            dataSource.removeAllServer()
        } else {
            val guids = currentServers().map { it.guid }
            guids.forEach(dataSource::removeServer)
            // The reported count is the number of listed guids.
            guids.size
        }
        // This runs as its own coroutine on the IO dispatcher, so it may finish after the tab
        // rebuild on the next line.
        viewModelScope.launch(ioDispatcher) { clearGroupCacheWork(this@removeAllServerWork) }
        setupGroupTab(true)
        toast(dataSource.getString(R.string.title_del_config_count, removed))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.ralvevik.client", "Delete all failed", e)
        toastError(R.string.toast_failure)
    }
}
