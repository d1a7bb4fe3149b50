/*
 * Holds the main screen's dialogs: confirm dialogs driven by flags the caller keeps, a share
 * chooser for one server, and the navigation menu. Every choice is handed back through callbacks.
 * None of these composables changes storage or navigation itself, and none keeps state of its own.
 */
package com.ralvevik.client.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.ui.compose.DeleteConfirmDialog
import com.ralvevik.client.ui.compose.SelectListDialog

/** The main screen's confirm dialogs; each shows while its flag (or guid) is set. */
@Composable
fun MainDialogs(
    showDeleteAllDialog: Boolean,
    onDismissDeleteAll: () -> Unit,
    onConfirmDeleteAll: () -> Unit,
    showDeleteDuplicatesDialog: Boolean,
    onDismissDeleteDuplicates: () -> Unit,
    onConfirmDeleteDuplicates: () -> Unit,
    showDeleteInvalidDialog: Boolean,
    onDismissDeleteInvalid: () -> Unit,
    onConfirmDeleteInvalid: () -> Unit,
    pendingRemoveGuid: String?,
    onDismissRemove: () -> Unit,
    onConfirmRemove: (String) -> Unit,
) {
    // The checks are independent, so two flags set together show two dialogs at once.
    if (showDeleteAllDialog) {
        DeleteConfirmDialog(stringResource(R.string.confirm_delete_visible_profiles), onConfirmDeleteAll, onDismissDeleteAll)
    }
    if (showDeleteDuplicatesDialog) {
        DeleteConfirmDialog(stringResource(R.string.confirm_delete_duplicate_profiles), onConfirmDeleteDuplicates, onDismissDeleteDuplicates)
    }
    if (showDeleteInvalidDialog) {
        DeleteConfirmDialog(stringResource(R.string.confirm_delete_invalid_profiles), onConfirmDeleteInvalid, onDismissDeleteInvalid)
    }
    // The guid is captured here and passed to onConfirmRemove, so the caller gets the server that
    // opened the dialog.
    pendingRemoveGuid?.let { guid ->
        DeleteConfirmDialog(stringResource(R.string.confirm_delete_profile), { onConfirmRemove(guid) }, onDismissRemove)
    }
}

/**
 * Ways to share one server. The full config is offered only when [fullConfig] is set; the last
 * choice removes the server instead. Picking a choice closes the dialog first.
 */
@Composable
fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    fullConfig: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    requestRemove: (String) -> Unit,
) {
    // Each choice pairs a label resource with its handler. The list order is the order shown, with
    // delete always last.
    val choices = buildList<Pair<Int, () -> Unit>> {
        add(R.string.share_method_qrcode to { onAction(MainAction.ShareQRCode(guid)) })
        add(R.string.share_method_clipboard to { onAction(MainAction.ShareClipboard(guid)) })
        if (fullConfig) add(R.string.share_method_full_content to { onAction(MainAction.ShareFullConfig(guid)) })
        // Delete goes to requestRemove with the guid instead of being sent as a MainAction.
        add(R.string.action_delete to { requestRemove(guid) })
    }
    SelectListDialog(
        items = choices,
        labeler = { stringResource(it.first) },
        onSelect = { onDismiss(); it.second() },
        onDismiss = onDismiss,
    )
}

/** The navigation menu; picking an entry closes it, then navigates. */
@Composable
fun MainMenuSheet(visible: Boolean, onDismiss: () -> Unit, onNavigate: (MainDestination) -> Unit) {
    // Nothing is composed while hidden, so the dialog's remembered state is dropped until it opens
    // again.
    if (!visible) return
    // Entries follow MainDestination's declaration order, and the when has no else branch, so a
    // new destination needs a label here before this compiles.
    SelectListDialog(
        items = MainDestination.entries,
        labeler = {
            stringResource(
                when (it) {
                    MainDestination.Subscriptions -> R.string.menu_sub_subscriptions
                    MainDestination.Logcat -> R.string.menu_sub_logcat
                    MainDestination.CheckUpdate -> R.string.menu_sub_check_update
                }
            )
        },
        onSelect = { onDismiss(); onNavigate(it) },
        onDismiss = onDismiss,
    )
}
