/*
 * Shows the subscription list from the view model's flow and lets rows hand actions back to this
 * screen through two shared MutableState objects. Each row gets removeTarget and shareTarget
 * through SubSettingItemContent, and the dialogs below the Scaffold read the same states. When a
 * state is cleared, its dialog closes. Dragging a row forwards only list indices to
 * viewModel.move. The settings dialog toggles stored boolean preferences, and its OK button then
 * calls onSubUpdate.
 */
package com.ralvevik.client.ui.subscription

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralvevik.client.R
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.ui.compose.AppTopBar
import com.ralvevik.client.ui.compose.DeleteConfirmDialog
import com.ralvevik.client.ui.compose.NavigationBarsBottomPadding
import com.ralvevik.client.ui.compose.QRCodeDialog
import com.ralvevik.client.ui.compose.SelectListDialog
import com.ralvevik.client.ui.compose.SettingsSwitchItem
import com.ralvevik.client.ui.compose.verticalScrollbar
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Subscription list screen. Rows can be dragged to reorder, and each row has share, edit and
 * delete buttons and an enable switch (SubSettingRowContent).
 * The share, QR, delete and settings dialogs sit after the Scaffold and appear only while their
 * state is non-null or true.
 */
@Composable
fun SubSettingScreen(
    viewModel: SubscriptionsViewModel,
    isLoading: Boolean,
    onBackClick: () -> Unit,
    onAddClick: () -> Unit,
    onSubUpdate: () -> Unit,
    onEditSub: (String) -> Unit,
    onRemoveSub: (String) -> Unit,
    onShareQRCode: (String) -> Bitmap,
    onShareClipboard: (String) -> Unit
) {
    // The list is collected with lifecycle awareness. Each emission, for example after a move,
    // rebuilds the rows, keys and content types from the new list.
    val subsList by viewModel.subsFlow.collectAsStateWithLifecycle()
    var showSettings by remember { mutableStateOf(false) }
    // The state is kept as an object, not only through the delegate below, so it can be passed
    // into the item content. Any non-null guid written to it opens DeleteConfirmDialog further
    // down.
    val removeTarget = remember { mutableStateOf<String?>(null) }
    var pendingRemoveGuid by removeTarget
    // This value is not remembered, so it is read from storage again on every recomposition. It
    // goes to the item content together with onRemoveSub and removeTarget.
    val confirmRemove = MmkvManager.decodeSettingsBool("pref_confirm_remove", false)
    // Only the second element of the pair is used, as the URL given to the share callbacks. The
    // first element is ignored.
    val shareTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    var pendingShare by shareTarget
    // This holds the bitmap returned by onShareQRCode. While it is non-null, QRCodeDialog is
    // shown, and dismissing the dialog sets it back to null.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    val listState = rememberLazyListState()
    // Only the indices of the dragged and target items are forwarded. Because the LazyColumn has
    // no extra items, these indices line up with subsList. For example, dragging the fourth row
    // onto the second calls move(3, 1).
    val reorderableLazyListState = rememberReorderableLazyListState(listState) { from, to ->
        viewModel.move(from.index, to.index)
    }

    // The content insets are zeroed so the Scaffold padding covers only the top bar. The bottom
    // navigation inset is added through contentPadding on the list instead.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_sub_setting),
                onBackClick = onBackClick,
                isLoading = isLoading,
                actions = {
                    IconButton(onClick = onAddClick) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                    IconButton(onClick = { showSettings = true }) {
                        Icon(Icons.Filled.Settings, contentDescription = null)
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScrollbar(state = listState),
            state = listState,
            contentPadding = NavigationBarsBottomPadding()
        ) {
            // This is built again whenever the list content recomposes, so it always captures the
            // current subsList snapshot and the shared states.
            val itemContent = SubSettingItemContent(
                subsList, reorderableLazyListState, viewModel, onEditSub, confirmRemove, onRemoveSub, shareTarget, removeTarget,
            )
            // Items are keyed by guid, so rows keep their identity and remembered state while
            // being reordered. LazyColumn requires these keys to be unique, so two subscriptions
            // with the same guid would fail here.
            items(
                count = subsList.size,
                key = SubSettingItemKey({ _, sub -> sub.guid }, subsList),
                contentType = SubSettingItemContentType(subsList),
            ) { index -> itemContent(this, index) }
        }
    }

    // QR Code / Share sheet
    pendingShare?.let { (_, url) ->
        SelectListDialog(
            items = SubscriptionShareAction.entries,
            labeler = { stringResource(it.labelRes) },
            onSelect = {
                pendingShare = null
                when (it) {
                    // pendingShare is cleared before the action runs, so the share sheet closes
                    // first. The QR bitmap is then built inside the click callback and stored to
                    // open QRCodeDialog.
                    SubscriptionShareAction.QRCode -> qrBitmap = onShareQRCode(url)
                    SubscriptionShareAction.Clipboard -> onShareClipboard(url)
                }
            },
            onDismiss = { pendingShare = null }
        )
    }
    // This dialog appears only after the share sheet has closed, because pendingShare is already
    // null when qrBitmap is set.
    qrBitmap?.let { bitmap ->
        QRCodeDialog(bitmap = bitmap, onDismiss = { qrBitmap = null })
    }

    // Delete confirmation
    pendingRemoveGuid?.let { guid ->
        DeleteConfirmDialog(
            message = stringResource(R.string.confirm_delete_subscription_group),
            onConfirm = { onRemoveSub(guid); pendingRemoveGuid = null },
            onDismiss = { pendingRemoveGuid = null }
        )
    }

    // Sub settings dialog
    if (showSettings) {
        // These states are created only while the dialog is shown, so they are read again each
        // time it opens. The second argument is the value used when nothing is stored: sorting,
        // scrolling to top, sub info and announcements default to on.
        val updateSub = MmkvManager.rememberMmkvBool("pref_update_subscription", false)
        val autoTest = MmkvManager.rememberMmkvBool("pref_auto_test_after_update_subscription", false)
        val autoRemoveInvalid = MmkvManager.rememberMmkvBool("pref_auto_remove_invalid_after_test", false)
        val autoSort = MmkvManager.rememberMmkvBool("pref_auto_sort_after_test", true)
        val autoScroll = MmkvManager.rememberMmkvBool("pref_auto_scroll_to_top", true)
        val showSubInfo = MmkvManager.rememberMmkvBool("pref_show_sub_info", true)
        val showSubAnnouncement = MmkvManager.rememberMmkvBool("pref_show_sub_announcement", true)
        // Tapping outside or pressing Cancel only hides the dialog and does not reset switches
        // already toggled. OK hides it and also calls onSubUpdate.
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton(onClick = { showSettings = false; onSubUpdate() }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { showSettings = false }) { Text(stringResource(android.R.string.cancel)) } },
            text = {
                Column {
                    SettingsSwitchItem(title = stringResource(R.string.title_sub_update), checked = updateSub.value, onCheckedChange = { updateSub.value = it })
                    SettingsSwitchItem(title = stringResource(R.string.title_pref_auto_test_after_update_subscription), checked = autoTest.value, onCheckedChange = { autoTest.value = it }, summary = stringResource(R.string.summary_pref_auto_test_after_update_subscription))
                    // This switch and the auto sort switch below are disabled while auto test is
                    // off. Their stored values stay as they were, so they take effect again when
                    // auto test is turned back on.
                    SettingsSwitchItem(title = stringResource(R.string.title_pref_auto_remove_invalid_after_test), checked = autoRemoveInvalid.value, onCheckedChange = { autoRemoveInvalid.value = it }, enabled = autoTest.value, summary = stringResource(R.string.summary_pref_auto_remove_invalid_after_test))
                    SettingsSwitchItem(title = stringResource(R.string.title_pref_auto_sort_after_test), checked = autoSort.value, onCheckedChange = { autoSort.value = it }, enabled = autoTest.value, summary = stringResource(R.string.summary_pref_auto_sort_after_test))
                    SettingsSwitchItem(title = stringResource(R.string.title_pref_auto_scroll_to_top), checked = autoScroll.value, onCheckedChange = { autoScroll.value = it }, summary = stringResource(R.string.summary_pref_auto_scroll_to_top))
                    SettingsSwitchItem(title = stringResource(R.string.title_pref_show_sub_info), checked = showSubInfo.value, onCheckedChange = { showSubInfo.value = it }, summary = stringResource(R.string.summary_pref_show_sub_info))
                    SettingsSwitchItem(title = stringResource(R.string.title_pref_show_sub_announcement), checked = showSubAnnouncement.value, onCheckedChange = { showSubAnnouncement.value = it }, summary = stringResource(R.string.summary_pref_show_sub_announcement))
                }
            }
        )
    }
}
