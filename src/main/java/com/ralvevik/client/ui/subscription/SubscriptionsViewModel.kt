/*
 * Keeps the subscription list for its screen as a StateFlow read from storage. Every edit goes to
 * storage first. move writes the new guid order itself. remove, update and the enabled toggle
 * write through MmkvManager or SettingsManager, then reload the whole list. updateSubscriptions
 * runs all updates in viewModelScope behind a loading flag, then reloads and reports counts.
 */
package com.ralvevik.client.ui.subscription

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.SubscriptionCache
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.extension.toast
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.SettingsChangeManager
import com.ralvevik.client.handler.SettingsManager
import com.ralvevik.client.handler.SubscriptionUpdater
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The stored subscriptions in tab order (the default group included). Every change is written
 * to storage at once; changes to the groups or their order tell the main screen to rebuild its
 * tabs.
 */
class SubscriptionsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read at construction, so the list is shown without waiting for a reload.
     */
    private val _subsFlow = MutableStateFlow(MmkvManager.decodeSubscriptions())
    val subsFlow: StateFlow<List<SubscriptionCache>> = _subsFlow.asStateFlow()

    private val _isLoading = MutableStateFlow(false)

    /**
     * Exposed read-only; only updateSubscriptions sets it.
     */
    fun isLoading(): StateFlow<Boolean> = _isLoading

    fun reload() {
        _subsFlow.value = MmkvManager.decodeSubscriptions()
    }

    /** Moves the row at [from] to [to]; the stored order is the order of the main screen's tabs. */
    fun move(from: Int, to: Int) {
        // Example: [A, B, C] with move(0, 2) removes A to leave [B, C], then inserts it at 2 to
        // give [B, C, A]. Both indices must be in range, or the list throws.
        val list = _subsFlow.value.toMutableList()
        list.add(to, list.removeAt(from))
        _subsFlow.value = list
        // Only the guid order is written; the items themselves are not changed.
        MmkvManager.encodeSubsList(list.map { it.guid })
        SettingsChangeManager.makeSetupGroupTab()
    }

    fun remove(subId: String) {
        // Tabs are rebuilt before the reload because a group has gone.
        SettingsManager.removeSubscriptionWithDefault(subId)
        SettingsChangeManager.makeSetupGroupTab()
        reload()
    }

    fun update(guid: String, item: SubscriptionItem) {
        // Changes only the item, not the groups or their order, so the tabs are not rebuilt.
        MmkvManager.encodeSubscription(guid, item)
        reload()
    }

    fun setSubscriptionEnabled(guid: String, enabled: Boolean) {
        // An unknown guid does nothing.
        val item = MmkvManager.decodeSubscription(guid) ?: return
        update(guid, item.copy(enabled = enabled))
    }

    /** Updates every enabled subscription that has a URL, then shows the counts in a toast. */
    fun updateSubscriptions() {
        viewModelScope.launch {
            // Set before the whole run and cleared after it, so the screen shows one loading phase
            // for all subscriptions.
            _isLoading.value = true
            val result = SubscriptionUpdater.updateAll()
            _isLoading.value = false
            // Updates can change the profiles in groups, so the main screen rebuilds its tabs
            // before this list reloads.
            SettingsChangeManager.makeSetupGroupTab()
            reload()
            val app = getApplication<Application>()
            // The format arguments are the success count, the failure count and the profile count,
            // in that order.
            app.toast(app.getString(R.string.title_update_subscription_result, result.successCount, result.failureCount, result.configCount))
        }
    }
}
