/*
 * Hosts the main screen: it builds the Compose screen around a MainViewModel and handles the
 * actions that need an Activity, passing everything else to the view model. Those Activity actions
 * are opening server editors, reading the clipboard, writing an export file and starting other
 * screens. The subscription screen is started for a result, and a returned subscription id is used
 * first to rebuild the group tabs and then to open the new subscription. A first-run dialog shows
 * until it is dismissed once, and a stored flag keeps it away after that.
 */
package com.ralvevik.client.ui.main

import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.ralvevik.client.R
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.extension.toast
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.UpdateChecker
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.ui.logcat.LogcatActivity
import com.ralvevik.client.ui.server.ServerActivity
import com.ralvevik.client.ui.server.ServerAetherActivity
import com.ralvevik.client.ui.server.ServerAmneziawgActivity
import com.ralvevik.client.ui.server.ServerAnytlsActivity
import com.ralvevik.client.ui.subscription.SubSettingActivity
import com.ralvevik.client.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : BaseComponentActivity() {
    /**
     * The view model is created on first access to mainViewModel, from the store, factory and
     * extras producers given here.
     */
    private val mainViewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        MainActivityViewModelStoreProducer(this),
        MainActivityViewModelFactoryProducer(this),
        MainActivityViewModelExtrasProducer(null, this),
    )

    // A subscription added in SubSettingActivity comes back as its id: show its tab and update it.
    private val subSettingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val subId = result.data?.getStringExtra(SubscriptionNavigation.EXTRA_SUBSCRIPTION_ID)
        // Both a RESULT_OK code and a non-null id are needed; a cancelled screen or a missing
        // extra does nothing.
        if (result.resultCode == RESULT_OK && subId != null) {
            // join waits until the tab setup for the new id has finished, so the second step runs
            // against tabs that already include the new group.
            lifecycleScope.launch {
                mainViewModel.setupGroupTab(true, subId).join()
                mainViewModel.openSubscriptionsAfterAdd(listOf(subId))
            }
        }
    }

    @Composable
    override fun ScreenContent() {
        MainScreen(mainViewModel, onAction = ::handleAction, onNavigate = ::navigate)
        // The flag is read once and remembered. An unset flag reads as false, so a fresh install
        // shows the dialog, and dismissing it stores true, so later launches skip it.
        var showFirstRun by remember { mutableStateOf(!MmkvManager.decodeSettingsBool("pref_first_run_done", false)) }
        if (showFirstRun) {
            FirstRunSetupDialog(onDismiss = {
                MmkvManager.encodeSettings("pref_first_run_done", true)
                showFirstRun = false
            })
        }
    }

    private fun handleAction(action: MainAction) {
        // Manual import opens the editor picked from the config type and passes the type and the
        // currently selected group's id as extras.
        when (action) {
            is MainAction.ImportManually -> startActivity(
                editorIntent(EConfigType.fromInt(action.type))
                    .putExtra("createConfigType", action.type)
                    .putExtra("subscriptionId", mainViewModel.uiState.value.selectedGroupId)
            )
            is MainAction.EditServer -> startActivity(editorIntent(action.profile.configType).putExtra("guid", action.guid))
            // The clipboard is read here because it needs this Context; the view model only gets
            // the text.
            MainAction.ImportClipboard -> mainViewModel.importClipboard(Utils.getClipboard(this))
            MainAction.ExportGroupTxt -> {
                val state = mainViewModel.uiState.value
                // The file is named after the selected group's remarks, so a group with remarks
                // Work gives Work.txt. When no group matches, the name is empty and the file is
                // just .txt.
                val name = state.groups.firstOrNull { it.id == state.selectedGroupId }?.remarks.orEmpty()
                val text = mainViewModel.exportGroupText()
                // The text is built on the calling thread before the launch; only writing the file
                // runs on the IO dispatcher.
                lifecycleScope.launch(Dispatchers.IO) { exportTextFile(text, "$name.txt") }
            }
            else -> mainViewModel.onAction(action)
        }
    }

    private fun navigate(destination: MainDestination) {
        when (destination) {
            // The screen is started through the result launcher, so the subscription id it returns
            // reaches the callback above.
            MainDestination.Subscriptions -> subSettingLauncher.launch(Intent(this, SubSettingActivity::class.java))
            MainDestination.Logcat -> startActivity(Intent(this, LogcatActivity::class.java))
            // A cached announcement is used first, and the network check runs only when none is
            // held. getOrElse turns a failed check into an error toast and ends the coroutine.
            MainDestination.CheckUpdate -> lifecycleScope.launch {
                // A feed that cannot be read is a failure, not "already the latest version".
                val latest = mainViewModel.updateAnnouncementFlow.value ?: UpdateChecker.checkForUpdate().getOrElse {
                    toastError(R.string.toast_failure)
                    return@launch
                }
                // A null result, or one without a release URL, counts as already up to date;
                // otherwise the URL opens in whatever app handles ACTION_VIEW.
                val url = latest?.releaseUrl
                if (url == null) {
                    toast(R.string.update_already_latest_version)
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }
    }

    /**
     * Three config types have their own editor activities. Every other type, including a null one,
     * opens the common ServerActivity.
     */
    private fun editorIntent(type: EConfigType?): Intent = Intent(
        this,
        when (type) {
            EConfigType.ANYTLS -> ServerAnytlsActivity::class.java
            EConfigType.AETHER -> ServerAetherActivity::class.java
            EConfigType.AMNEZIAWG -> ServerAmneziawgActivity::class.java
            else -> ServerActivity::class.java
        },
    )
}
