/*
 * Imports pasted config text into the selected group, refreshes the group tabs, reports how many
 * configs arrived and immediately updates any subscriptions the import created. A
 * free-subscription group is replaced with "__default_subscription__" before the data source call.
 * When a subscription was created, the tab setup job is joined, so the tab switch finishes before
 * updates start.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.R
import com.ralvevik.client.dto.SubscriptionUpdateResult
import com.ralvevik.client.handler.FreeSubManager
import com.ralvevik.client.util.LogUtil
import java.util.concurrent.CancellationException

internal class BatchImportTask(
    private val viewModel: MainViewModel,
    private val configText: String,
) {
    suspend fun run() {
        try {
            val targetGroup = viewModel.uiState.value.selectedGroupId
                .let { if (FreeSubManager.isFreeSubId(it)) "__default_subscription__" else it }
            val result = viewModel.dataSource.importBatchConfig(configText, targetGroup, true)

            // New subscription was created — switch to the new tab before updating
            val newSubId = result.newSubscriptionIds.firstOrNull()
            if (newSubId == null) {
                viewModel.setupGroupTab(true)
            } else {
                viewModel.setupGroupTab(true, newSubId).join()
            }

            if (result.configCount > 0) {
                viewModel.toast(viewModel.dataSource.getString(R.string.title_import_config_count, result.configCount))
            }

            // If new subscriptions were created, update them immediately
            if (result.newSubscriptionIds.isNotEmpty()) {
                var combinedResult = SubscriptionUpdateResult()
                // Updates run one at a time in list order, and their results are summed with + so
                // that a single combined report is shown at the end.
                for (newSubId in result.newSubscriptionIds) {
                    val subResult = viewModel.updateSubscriptionInternal(newSubId)
                    combinedResult = combinedResult + subResult
                }
                viewModel.showSubscriptionUpdateResult(combinedResult)
            } else if (result.totalCount == 0) {
                // Neither configs nor subscriptions found
                viewModel.toastError(R.string.toast_failure)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being logged and shown
            // as an import failure.
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Failed to import batch config", e)
            viewModel.toastError(R.string.toast_failure)
        }
    }
}
