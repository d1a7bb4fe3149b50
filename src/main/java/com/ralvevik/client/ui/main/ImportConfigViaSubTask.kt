/*
 * Refreshes one subscription by id through the view model and shows the result. Cancellation is
 * rethrown so that the coroutine stops, and any other exception is logged and shown as a failure
 * toast.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.R
import com.ralvevik.client.util.LogUtil
import java.util.concurrent.CancellationException

internal class ImportConfigViaSubTask(
    private val viewModel: MainViewModel,
    private val subId: String,
) {
    suspend fun run() {
        try {
            val result = viewModel.updateSubscriptionInternal(subId)
            viewModel.showSubscriptionUpdateResult(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Subscription update failed", e)
            viewModel.toastError(R.string.toast_failure)
        }
    }
}
