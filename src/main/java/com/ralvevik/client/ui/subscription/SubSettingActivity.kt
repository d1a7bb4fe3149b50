/*
 * Hosts the subscription settings screen, wiring user actions on SubSettingScreen to
 * SubscriptionsViewModel calls and to SubEditActivity launches. Adding or editing a subscription
 * opens the editor through one result launcher. When the editor returns a chosen subscription id,
 * that id is forwarded as this activity's own result and the screen closes. The loading flag is
 * collected from the view model with lifecycle awareness, and the list is reloaded on every
 * resume.
 */
package com.ralvevik.client.ui.subscription

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralvevik.client.R
import com.ralvevik.client.extension.toast
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.util.QRCodeDecoder
import com.ralvevik.client.util.Utils

class SubSettingActivity : BaseComponentActivity() {
    private val viewModel: SubscriptionsViewModel by viewModels()

    // Passes a subscription picked in the editor back to the caller
    private val subscriptionEditorLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val selectedSubscriptionId = result.data?.getStringExtra("selected_subscription_id").orEmpty()
        // Both an OK result code and a non-blank id are required, so a cancelled editor, or one
        // that returns no id, leaves this screen open.
        if (result.resultCode == RESULT_OK && selectedSubscriptionId.isNotBlank()) {
            setResult(
                RESULT_OK,
                Intent().putExtra("selected_subscription_id", selectedSubscriptionId),
            )
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val selectGuid = intent?.getStringExtra("_id")
        // An "_id" extra equal to "freesub-protected" shows a locked notice and closes the screen
        // instead of leaving the settings open.
        if (selectGuid == "freesub-protected") {
            toast(R.string.free_sub_locked)
            finish()
        }
    }

    @Composable
    override fun ScreenContent() {
        val isLoading by viewModel.isLoading().collectAsStateWithLifecycle()

        SubSettingScreen(
            viewModel = viewModel,
            isLoading = isLoading,
            onBackClick = { finish() },
            onAddClick = {
                subscriptionEditorLauncher.launch(
                    Intent(this, SubEditActivity::class.java),
                )
            },
            onSubUpdate = { viewModel.updateSubscriptions() },
            onEditSub = { subId ->
                subscriptionEditorLauncher.launch(
                    Intent(this, SubEditActivity::class.java).putExtra("subId", subId),
                )
            },
            onRemoveSub = { subId -> removeSub(subId) },
            onShareQRCode = { url -> QRCodeDecoder.createQRCode(url) },
            onShareClipboard = { url ->
                Utils.setClipboard(this, url)
                toast(getString(R.string.toast_success))
            },
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on first start and again after returning from the editor, so the view model's data
        // is reloaded each time this screen comes back to the foreground.
        viewModel.reload()
    }

    private fun removeSub(subId: String) {
        viewModel.remove(subId)
    }
}
