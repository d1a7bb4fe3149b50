/*
 * Defines the immutable data and message types of the main screen. MainUiState is the one snapshot
 * the view model exposes; it is replaced through copy on each change. MainAction carries user
 * requests into the view model's onAction. MainServiceEvent carries the connection service's
 * reports, which the view model folds into status and isRunning. MainStatus is what formatStatus
 * turns into the status line, and the two enums list the more-options menu entries and the
 * navigation targets.
 */
package com.ralvevik.client.ui.main

import android.graphics.Bitmap
import androidx.annotation.StringRes
import com.ralvevik.client.R
import com.ralvevik.client.dto.GroupMapItem
import com.ralvevik.client.dto.entities.ProfileItem

/** Everything the main screen shows. */
data class MainUiState(
    val status: MainStatus = MainStatus.Disconnected,
    val isTesting: Boolean = false,
    val isRunning: Boolean = false,
    val statusMessageVisible: Boolean = false,
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val selectedGuid: String? = null,
    val doubleColumnDisplay: Boolean = false,
    val confirmRemove: Boolean = false,
    val shareQRCodeBitmap: Bitmap? = null,
    val scrollToTopTick: Int = 0,
    val locateTarget: String? = null,
)

/** What the bottom bar's status line says. */
sealed interface MainStatus {
    /**
     * This is the default status. It is set again when the service reports Stopped, and at start
     * when the service is not running.
     */
    data object Disconnected : MainStatus
    /**
     * Set by startConnection before the service is asked to start. It lasts until a service event
     * replaces it.
     */
    data object Connecting : MainStatus
    data object Connected : MainStatus
    /**
     * Used both while a test round runs and while the connection test waits for its result.
     */
    data object Testing : MainStatus
    /**
     * The message is already formatted from string resources, and formatStatus shows it unchanged.
     */
    data class ConnectionTest(val message: String) : MainStatus
    /**
     * Carries the message of a service failure, which the status line shows verbatim.
     */
    data class Failed(val message: String) : MainStatus
}

/** What the user asked for on the main screen. */
sealed interface MainAction {
    /**
     * Removes the server from storage and then rebuilds the tabs, so the counts follow.
     */
    data class RemoveServer(val guid: String) : MainAction
    data class SelectGroup(val groupId: String) : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data object DismissQRCodeDialog : MainAction
    data class Search(val query: String) : MainAction
    data object ExportAll : MainAction
    /**
     * Runs a real-ping round over every group's servers. TestAllServers instead uses TCP pings.
     */
    data object TestRealAllServers : MainAction
    data object RestartService : MainAction
    data object SortByTestResults : MainAction
    /**
     * TCP-pings only the servers of the tab that is selected at the time of the tap.
     */
    data object PingSelectedSubscription : MainAction
    data object ExportGroupTxt : MainAction
    data object UpdateSubscriptions : MainAction
    data object TestAllServers : MainAction
    data object LocateSelectedServer : MainAction
    data class SelectServer(val guid: String) : MainAction
    /**
     * Ignored by onAction, like ImportManually, ImportClipboard and ExportGroupTxt.
     */
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    data class SingleTestServer(val guid: String) : MainAction
    /**
     * The type is an Int code that is passed on unchanged.
     */
    data class ImportManually(val type: Int) : MainAction
    data object ImportClipboard : MainAction
    data object ToggleService : MainAction
    data object TestConnection : MainAction
    /**
     * Puts a QR bitmap of the server's share link into shareQRCodeBitmap. DismissQRCodeDialog
     * clears it again.
     */
    data class ShareQRCode(val guid: String) : MainAction
    data class ShareClipboard(val guid: String) : MainAction
    /**
     * Copies the whole config built by CoreServiceManager.fullConfig, not just the share link.
     */
    data class ShareFullConfig(val guid: String) : MainAction
}

/** Entries of the top bar's more-options menu, in menu order. */
enum class MainMoreMenuAction(@param:StringRes val labelRes: Int) {
    /**
     * Declaration order is menu order, because MoreMenuContent iterates entries. Reordering the
     * entries reorders the menu.
     */
    TestAll(R.string.title_ping_all_server),
    TestAllRealPing(R.string.title_real_ping_all_server),
    PingSelectedSubscription(R.string.title_ping_selected_subscription),
    SortByTestResults(R.string.title_sort_by_test_results),
    LocateSelected(R.string.title_locate_selected_config),
    UpdateSubscriptions(R.string.title_sub_update),
    RestartService(R.string.title_service_restart),
    ExportAll(R.string.title_export_all),
    ExportSubTxt(R.string.title_export_sub_txt),
    DeleteDuplicate(R.string.title_del_duplicate_config),
    DeleteInvalid(R.string.title_del_invalid_config),
    DeleteAll(R.string.title_del_all_config),
}

/** Screens the main screen navigates to. */
enum class MainDestination {
    Subscriptions,
    Logcat,
    CheckUpdate,
}

/** What the connection service reports. */
sealed interface MainServiceEvent {
    /**
     * Started and Stopped set isRunning and status directly. Failed also clears isRunning and
     * keeps its message for the status line.
     */
    data object Started : MainServiceEvent
    data object Stopped : MainServiceEvent
    data class Failed(val message: String) : MainServiceEvent
}
