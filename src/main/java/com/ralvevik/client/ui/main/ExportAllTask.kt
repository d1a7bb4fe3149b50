/*
 * Copies the shareable configs of the listed servers to the clipboard and toasts the count. With
 * no group selected and an empty keyword filter, it takes every server guid from the data source
 * by passing an empty group. Otherwise it exports only the view model's current servers. A count
 * of zero is reported as a failure.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.R
import com.ralvevik.client.util.LogUtil
import java.util.concurrent.CancellationException

internal class ExportAllTask(private val viewModel: MainViewModel) : Runnable {
    override fun run() {
        try {
            val serverGuids = if (viewModel.uiState.value.selectedGroupId.isEmpty() && viewModel.keywordFilter.isEmpty()) {
                viewModel.dataSource.getServerGuidList("")
            } else {
                viewModel.currentServers().map { it.guid }
            }
            val num = viewModel.dataSource.shareNonCustomConfigsToClipboard(serverGuids)
            if (num > 0) {
                viewModel.toast(viewModel.dataSource.getString(R.string.title_export_config_count, num))
            } else {
                viewModel.toastError(R.string.toast_failure)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Export failed", e)
            viewModel.toastError(R.string.toast_failure)
        }
    }
}
