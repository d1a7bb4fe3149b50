package com.ralvevik.client.ui.subscription

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.extension.toast
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.extension.toastSuccess
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.SettingsChangeManager
import com.ralvevik.client.handler.SettingsManager
import com.ralvevik.client.handler.SubscriptionUpdater
import com.ralvevik.client.handler.SubscriptionWorkflowLock
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.util.LogUtil
import com.ralvevik.client.util.Utils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubEditActivity : BaseComponentActivity() {

    internal val editSubId by lazy {
        // An empty id means a new subscription is being created.
        intent.getStringExtra("subId") ?: ""
    }

    private lateinit var suggestions: List<String>
    private lateinit var subItem: SubscriptionItem
    private var saveInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        suggestions = SettingsManager.getProfileRemarks(setOf(EConfigType.CUSTOM, EConfigType.POLICYGROUP, EConfigType.PROXYCHAIN))
        // Falls back to a blank item when nothing is stored under this id.
        subItem = MmkvManager.decodeSubscription(editSubId) ?: SubscriptionItem()
    }

    @Composable
    override fun ScreenContent() {
        SubEditScreen(
            subId = editSubId,
            subItem = subItem,
            suggestions = suggestions,
            onBack = { finish() },
            onSave = { saveServer(it) },
            onDelete = { deleteServer() }
        )
    }

    /**
     * Saves the subscription item.
     * Returns true if save was initiated, false if validation failed or a save is already running.
     */
    private fun saveServer(subItem: SubscriptionItem): Boolean {
        val remarks = subItem.remarks
        if (TextUtils.isEmpty(remarks)) {
            toast(R.string.sub_setting_remarks)
            return false
        }
        // An empty URL skips all URL checks.
        if (subItem.url.isNotEmpty()) {
            if (!Utils.isValidUrl(subItem.url)) {
                toast(R.string.toast_invalid_url)
                return false
            }
            if (!Utils.isValidSubUrl(subItem.url)) {
                toast(R.string.toast_insecure_url_protocol)
                // An insecure protocol still warns, but the save goes on when the item allows
                // insecure URLs.
                if (!subItem.allowInsecureUrl) {
                    return false
                }
            }
        }
        // Auto-update needs an interval of at least 15.
        if (subItem.autoUpdate && subItem.updateInterval < 15) {
            toast(R.string.toast_invalid_update_interval)
            return false
        }
        // Checked after validation, so a rejected form never sets the flag; it is cleared only on
        // failure, because success finishes the activity.
        if (saveInProgress) return false
        saveInProgress = true

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A new subscription has no id yet, so a time-based key stands in as the lock
                // owner to keep concurrent new saves apart.
                val lockOwner = editSubId.ifBlank { "new-${System.nanoTime()}" }
                val savedSubId = SubscriptionWorkflowLock.withLock(this@SubEditActivity, lockOwner) {
                    MmkvManager.encodeSubscription(editSubId, subItem)
                }
                // Only an existing subscription is synced here.
                if (editSubId.isNotBlank()) {
                    SubscriptionUpdater.syncOne(subId = savedSubId)
                }
                withContext(Dispatchers.Main) {
                    // New subscriptions hand their stored id back to the caller; edits instead
                    // refresh the group tab setup.
                    if (editSubId.isBlank()) {
                        setResult(
                            RESULT_OK,
                            Intent().putExtra("selected_subscription_id", savedSubId)
                        )
                    } else {
                        SettingsChangeManager.makeSetupGroupTab()
                    }
                    toastSuccess(R.string.toast_success)
                    finish()
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below does not swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                LogUtil.e("com.ralvevik.client", "Failed to save subscription", e)
                withContext(Dispatchers.Main) {
                    saveInProgress = false
                    toastError(R.string.toast_failure)
                }
            }
        }
        return true
    }

    private fun deleteServer(): Boolean {
        // Nothing is deleted for an unsaved subscription, yet true is still returned.
        if (editSubId.isNotEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                SubscriptionWorkflowLock.withLock(this@SubEditActivity, editSubId) {
                    SettingsManager.removeSubscriptionWithDefault(editSubId)
                }
                SettingsChangeManager.makeSetupGroupTab()
                launch(Dispatchers.Main) { finish() }
            }
        }
        return true
    }
}
