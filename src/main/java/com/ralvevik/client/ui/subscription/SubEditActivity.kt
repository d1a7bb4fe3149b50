/*
 * Provides a screen for creating or editing one subscription, where an empty "subId" extra means a
 * new entry. The activity loads the stored item and profile remark suggestions in onCreate, then
 * hands them to SubEditScreen, which keeps one saveable state per form field. Pressing the check
 * icon builds a SubscriptionItem from those states via buildSubItem and passes it to
 * saveSubscription. That method validates the item, then persists it on the IO dispatcher under
 * SubscriptionWorkflowLock and finishes back on the main thread. Deletion follows the same
 * lock-then-finish path, with an optional confirmation dialog in between.
 */
package com.ralvevik.client.ui.subscription

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.extension.toLongEx
import com.ralvevik.client.extension.toast
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.extension.toastSuccess
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.SettingsChangeManager
import com.ralvevik.client.handler.SettingsManager
import com.ralvevik.client.handler.SubscriptionUpdater
import com.ralvevik.client.handler.SubscriptionWorkflowLock
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.ui.compose.AppTopBar
import com.ralvevik.client.ui.compose.DeleteConfirmDialog
import com.ralvevik.client.ui.compose.FormDropdownField
import com.ralvevik.client.ui.compose.FormTextField
import com.ralvevik.client.ui.compose.NavigationBarsSpacer
import com.ralvevik.client.ui.compose.SettingsSwitchItem
import com.ralvevik.client.ui.compose.verticalScrollbar
import com.ralvevik.client.util.LogUtil
import com.ralvevik.client.util.Utils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Host activity that owns persistence and navigation, while the composable below only collects
 * input and reports save or delete through callbacks.
 */
class SubEditActivity : BaseComponentActivity() {

    /**
     * An empty string, not null, marks a new subscription, and the blank and empty checks below
     * rely on that.
     */
    internal val editSubId by lazy {
        intent.getStringExtra("subId") ?: ""
    }

    /**
     * Both lateinit fields are assigned in onCreate, which must run before ScreenContent reads
     * them.
     */
    private lateinit var suggestions: List<String>
    private lateinit var subItem: SubscriptionItem
    /**
     * Re-entry guard so repeated taps on the check icon cannot start overlapping writes; it is
     * only touched on the main thread.
     */
    private var saveInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        suggestions = SettingsManager.getProfileRemarks(setOf(EConfigType.CUSTOM, EConfigType.POLICYGROUP, EConfigType.PROXYCHAIN))
        // When the id is empty or no record exists, a default item seeds the form.
        subItem = MmkvManager.decodeSubscription(editSubId) ?: SubscriptionItem()
    }

    @Composable
    override fun ScreenContent() {
        // Save and delete are delegated back to the activity, so the screen never touches storage
        // for writes.
        SubEditScreen(
            editSubId = editSubId,
            initial = subItem,
            profileSuggestions = suggestions,
            onBackClick = { finish() },
            onSave = { saveSubscription(it) },
            onDelete = { deleteSubscription() }
        )
    }

    /**
     * Saves the subscription item.
     * Returns true if save was initiated, false if validation failed or a save is already running.
     */
    private fun saveSubscription(subItem: SubscriptionItem): Boolean {
        // Checks run in a fixed order and each failure shows its own toast: remarks, then URL
        // syntax, then URL protocol, then update interval.
        val remarks = subItem.remarks
        if (TextUtils.isEmpty(remarks)) {
            toast(R.string.sub_setting_remarks)
            return false
        }
        // An empty URL skips both URL checks, so a subscription without a URL can still be saved.
        if (subItem.url.isNotEmpty()) {
            if (!Utils.isValidUrl(subItem.url)) {
                toast(R.string.toast_invalid_url)
                return false
            }
            // A URL that passes isValidUrl but fails isValidSubUrl always shows the warning toast,
            // yet only blocks saving when allowInsecureUrl is off.
            if (!Utils.isValidSubUrl(subItem.url)) {
                toast(R.string.toast_insecure_url_protocol)
                if (!subItem.allowInsecureUrl) {
                    return false
                }
            }
        }
        // The 15 minimum applies only with auto-update on; for example, an interval of 10 with
        // autoUpdate false passes, while 10 with autoUpdate true is rejected.
        if (subItem.autoUpdate && subItem.updateInterval < 15) {
            toast(R.string.toast_invalid_update_interval)
            return false
        }
        // The guard sits after validation so a rejected form never leaves the flag set.
        if (saveInProgress) return false
        saveInProgress = true

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Existing subscriptions lock on their id; a new one gets a per-call key built
                // from System.nanoTime, since it has no id yet.
                val lockOwner = editSubId.ifBlank { "new-${System.nanoTime()}" }
                // encodeSubscription runs inside the lock and its return value is the id used
                // below, which for a new item is the freshly assigned one.
                val savedSubId = SubscriptionWorkflowLock.withLock(this@SubEditActivity, lockOwner) {
                    MmkvManager.encodeSubscription(editSubId, subItem)
                }
                // Only edits of an existing subscription trigger syncOne; a new one is not synced
                // here.
                if (editSubId.isNotBlank()) {
                    SubscriptionUpdater.syncOne(subId = savedSubId)
                }
                // setResult, toasts and finish need the main thread, hence the switch from IO.
                withContext(Dispatchers.Main) {
                    // A new subscription returns its id to the caller under
                    // "selected_subscription_id"; an edit instead signals the group tab to be set
                    // up again.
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
                // Cancellation is rethrown so the coroutine stops normally instead of being logged
                // and toasted as a save failure.
                throw e
            } catch (e: Exception) {
                LogUtil.e("com.ralvevik.client", "Failed to save subscription", e)
                withContext(Dispatchers.Main) {
                    // The flag is cleared only on failure so the user can retry; on success the
                    // activity finishes with it still set.
                    saveInProgress = false
                    toastError(R.string.toast_failure)
                }
            }
        }
        return true
    }

    /**
     * Does nothing for a new subscription and always returns true; the removal runs on IO under
     * the same lock key an edit of this id would use.
     */
    private fun deleteSubscription(): Boolean {
        if (editSubId.isNotEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                SubscriptionWorkflowLock.withLock(this@SubEditActivity, editSubId) {
                    SettingsManager.removeSubscriptionWithDefault(editSubId)
                }
                SettingsChangeManager.makeSetupGroupTab()
                // finish is posted to the main dispatcher from inside the IO coroutine, after the
                // group tab change is signalled.
                launch(Dispatchers.Main) { finish() }
            }
        }
        return true
    }
}

/**
 * Stateless with respect to storage except for reading the confirm-remove preference; the delete
 * icon appears only when editSubId is non-empty.
 */
@Composable
fun SubEditScreen(
    editSubId: String,
    initial: SubscriptionItem,
    profileSuggestions: List<String>,
    onBackClick: () -> Unit,
    onSave: (SubscriptionItem) -> Boolean,
    onDelete: () -> Unit
) {
    // Each field state is keyed on initial, so a different initial item resets the form, while
    // rotation keeps edits; null fields start as empty strings.
    val remarksState = rememberSaveable(initial) { mutableStateOf(initial.remarks ?: "") }
    val urlState = rememberSaveable(initial) { mutableStateOf(initial.url ?: "") }
    val userAgentState = rememberSaveable(initial) { mutableStateOf(initial.userAgent ?: "") }
    val requestHeadersState = rememberSaveable(initial) { mutableStateOf(initial.requestHeaders ?: "") }
    val filterState = rememberSaveable(initial) { mutableStateOf(initial.filter ?: "") }
    val announcementState = rememberSaveable(initial) { mutableStateOf(initial.announcement ?: "") }
    val creatorMessageState = rememberSaveable(initial) { mutableStateOf(initial.creatorMessage ?: "") }
    val enabledState = rememberSaveable(initial) { mutableStateOf(initial.enabled) }
    val autoUpdateState = rememberSaveable(initial) { mutableStateOf(initial.autoUpdate) }
    val updateIntervalState = rememberSaveable(initial) { mutableStateOf(initial.updateInterval.toString()) }
    val allowInsecureUrlState = rememberSaveable(initial) { mutableStateOf(initial.allowInsecureUrl) }
    val prevProfileState = rememberSaveable(initial) { mutableStateOf(initial.prevProfile ?: "") }
    val nextProfileState = rememberSaveable(initial) { mutableStateOf(initial.nextProfile ?: "") }

    // Not keyed on initial, so an open confirmation dialog survives recreation independently of
    // the form.
    val showDeleteConfirm = rememberSaveable { mutableStateOf(false) }
    // Read from storage during composition rather than held in state, so it is fetched again on
    // each recomposition of this function.
    val confirmRemove = MmkvManager.decodeSettingsBool("pref_confirm_remove", false)
    val scrollState = rememberScrollState()

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_sub_setting),
                onBackClick = onBackClick,
                actions = {
                    if (editSubId.isNotEmpty()) {
                        // Ask for confirmation first when the preference requires it
                        IconButton(onClick = {
                            if (confirmRemove) {
                                // With confirmation on, the tap only opens the dialog below;
                                // without it, deletion starts immediately.
                                showDeleteConfirm.value = true
                            } else {
                                onDelete()
                            }
                        }) {
                            Icon(Icons.Filled.Delete, contentDescription = null)
                        }
                    }
                    IconButton(onClick = {
                        val sub = buildSubItem(
                            editSubId = editSubId,
                            remarksState = remarksState,
                            urlState = urlState,
                            userAgentState = userAgentState,
                            requestHeadersState = requestHeadersState,
                            filterState = filterState,
                            announcementState = announcementState,
                            creatorMessageState = creatorMessageState,
                            enabledState = enabledState,
                            autoUpdateState = autoUpdateState,
                            updateIntervalState = updateIntervalState,
                            prevProfileState = prevProfileState,
                            nextProfileState = nextProfileState,
                            allowInsecureUrlState = allowInsecureUrlState
                        ) ?: return@IconButton
                        onSave(sub)
                    }) {
                        Icon(Icons.Filled.Check, contentDescription = null)
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .verticalScroll(scrollState)
                .verticalScrollbar(scrollState)
                .padding(vertical = 8.dp)
                .padding(bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FormTextField(
                label = stringResource(R.string.sub_setting_remarks),
                value = remarksState.value,
                onValueChange = { remarksState.value = it }
            )
            FormTextField(
                label = stringResource(R.string.sub_setting_url),
                value = urlState.value,
                onValueChange = { urlState.value = it }
            )
            FormTextField(
                label = stringResource(R.string.sub_setting_user_agent),
                value = userAgentState.value,
                onValueChange = { userAgentState.value = it }
            )
            FormTextField(
                label = stringResource(R.string.sub_setting_request_headers),
                value = requestHeadersState.value,
                onValueChange = { requestHeadersState.value = it }
            )
            FormTextField(
                label = stringResource(R.string.sub_setting_filter),
                value = filterState.value,
                onValueChange = { filterState.value = it }
            )
            FormTextField(
                label = stringResource(R.string.sub_setting_announcement),
                value = announcementState.value,
                onValueChange = { announcementState.value = it }
            )
            FormTextField(
                label = stringResource(R.string.sub_setting_creator_message),
                value = creatorMessageState.value,
                onValueChange = { creatorMessageState.value = it }
            )
            SettingsSwitchItem(
                checked = enabledState.value,
                title = stringResource(R.string.sub_setting_enable),
                onCheckedChange = { enabledState.value = it }
            )
            SettingsSwitchItem(
                checked = autoUpdateState.value,
                title = stringResource(R.string.sub_auto_update),
                onCheckedChange = { autoUpdateState.value = it }
            )
            // The interval is kept as text; buildSubItem converts it with toLongEx, and
            // saveSubscription then checks it against 15.
            FormTextField(
                label = stringResource(R.string.title_pref_auto_update_interval),
                value = updateIntervalState.value,
                onValueChange = { updateIntervalState.value = it },
                keyboardType = KeyboardType.Number
            )
            SettingsSwitchItem(
                checked = allowInsecureUrlState.value,
                title = stringResource(R.string.sub_allow_insecure_url),
                onCheckedChange = { allowInsecureUrlState.value = it }
            )
            // allowCustom lets the user type a remark that is not among profileSuggestions; both
            // dropdowns share the same suggestion list and first tip.
            FormDropdownField(
                label = stringResource(R.string.sub_setting_pre_profile),
                value = prevProfileState.value,
                options = profileSuggestions,
                allowCustom = true,
                tips = stringResource(R.string.sub_setting_pre_profile_tip),
                tips2 = stringResource(R.string.sub_setting_entry_proxy_tip),
                onValueChange = { prevProfileState.value = it }
            )
            FormDropdownField(
                label = stringResource(R.string.sub_setting_next_profile),
                value = nextProfileState.value,
                options = profileSuggestions,
                allowCustom = true,
                tips = stringResource(R.string.sub_setting_pre_profile_tip),
                tips2 = stringResource(R.string.sub_setting_exit_proxy_tip),
                onValueChange = { nextProfileState.value = it }
            )
            NavigationBarsSpacer()
        }
    }

    // The dialog is drawn outside the Scaffold so it overlays the whole screen; confirming calls
    // onDelete without clearing the flag, since the activity finishes afterwards.
    if (showDeleteConfirm.value) {
        DeleteConfirmDialog(
            message = stringResource(R.string.confirm_delete_subscription_group),
            onConfirm = onDelete,
            onDismiss = { showDeleteConfirm.value = false }
        )
    }
}

/**
 * Starts from the stored record for editSubId, so fields this form does not show keep their saved
 * values; only the form's fields are overwritten.
 */
private fun buildSubItem(
    editSubId: String,
    remarksState: MutableState<String>,
    urlState: MutableState<String>,
    userAgentState: MutableState<String>,
    requestHeadersState: MutableState<String>,
    filterState: MutableState<String>,
    announcementState: MutableState<String>,
    creatorMessageState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    autoUpdateState: MutableState<Boolean>,
    updateIntervalState: MutableState<String>,
    prevProfileState: MutableState<String>,
    nextProfileState: MutableState<String>,
    allowInsecureUrlState: MutableState<Boolean>
): SubscriptionItem {
    val sub = MmkvManager.decodeSubscription(editSubId) ?: SubscriptionItem()
    sub.remarks = remarksState.value
    sub.url = urlState.value
    sub.userAgent = userAgentState.value
    sub.requestHeaders = requestHeadersState.value
    sub.filter = filterState.value
    // Blank announcement and creator message are stored as null, for example "   " becomes null,
    // while the other text fields keep empty strings as typed.
    sub.announcement = announcementState.value.ifBlank { null }
    sub.creatorMessage = creatorMessageState.value.ifBlank { null }
    sub.enabled = enabledState.value
    sub.autoUpdate = autoUpdateState.value
    // Whatever toLongEx returns for unparsable text is stored as is, and saveSubscription's
    // interval check sees that value.
    sub.updateInterval = updateIntervalState.value.toLongEx()
    sub.prevProfile = prevProfileState.value
    sub.nextProfile = nextProfileState.value
    sub.allowInsecureUrl = allowInsecureUrlState.value
    return sub
}
