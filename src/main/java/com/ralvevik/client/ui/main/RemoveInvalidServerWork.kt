/*
 * Deletes invalid servers, starts a cache clear and toasts the count; other failures are logged
 * and shown as a failure toast.
 */
package com.ralvevik.client.ui.main

import androidx.lifecycle.viewModelScope
import com.ralvevik.client.R
import com.ralvevik.client.util.LogUtil
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal fun MainViewModel.removeInvalidServerWork() {
    try {
        val count = removeInvalidServerInternal()
        // clearGroupCacheWork rebuilds the tabs itself once the cache is empty.
        viewModelScope.launch(ioDispatcher) { clearGroupCacheWork(this@removeInvalidServerWork) }
        toast(dataSource.getString(R.string.title_del_config_count, count))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.ralvevik.client", "Delete invalid failed", e)
        toastError(R.string.toast_failure)
    }
}
