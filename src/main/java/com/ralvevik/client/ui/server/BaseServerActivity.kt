/*
 * Builds the shared profile editor. A subclass names its profile type, seeds a ServerUiState from
 * initialConfig, draws its fields inside ServerEditorScaffold and calls saveServer from the save
 * button. saveServer turns the state back into a ProfileItem over initialConfig and hands it to
 * storeProfile, which checks the profile and then writes it. Delete goes through a confirm dialog
 * to removeProfile. Both paths rebuild the main screen's tabs and finish the activity. The intent
 * extras "guid" and "subscriptionId" are the only link to storage, and each helper reads them
 * again. CommonBasicFields and CommonStreamSecurityFields are form sections that write straight
 * into the state.
 */
package com.ralvevik.client.ui.server

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.extension.toast
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.SettingsChangeManager
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.ui.compose.AppTopBar
import com.ralvevik.client.ui.compose.DeleteConfirmDialog
import com.ralvevik.client.ui.compose.FormDropdownField
import com.ralvevik.client.ui.compose.FormTextField
import com.ralvevik.client.ui.compose.FormToggleField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Editor of one profile type on a [ServerUiState] form. The intent names a stored profile ("guid"),
 * or a new one of [serverConfigType] goes into the group "subscriptionId".
 */
abstract class BaseServerActivity : BaseComponentActivity() {
    /**
     * Decides the type of a new profile only. A stored profile keeps the type it was saved with,
     * because editedProfile ignores this when storage returns one.
     */
    abstract val serverConfigType: EConfigType

    /** The stored profile, or a new one of [serverConfigType]. */
    protected val initialConfig: ProfileItem by lazy { editedProfile(serverConfigType) }

    /** The type's own save checks; a false result (after its toast) keeps the editor open. */
    open fun validateProtocolConfig(config: ProfileItem): Boolean = true

    /**
     * Passes the overridable check by reference, so a subclass's validateProtocolConfig runs
     * inside storeProfile after the address and port checks. The Boolean result is dropped because
     * storeProfile finishes the activity itself on success.
     */
    protected fun saveServer(state: ServerUiState) {
        storeProfile(state.toProfileItem(initialConfig), ::validateProtocolConfig)
    }

    /** Top bar with back, delete (stored profiles only) and save, over a scrolling form. */
    @Composable
    protected fun ServerEditorScaffold(title: String, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
        // Empty for a new profile, and the delete button below keys off that.
        val guid = intent.getStringExtra("guid").orEmpty()
        // rememberSaveable keeps an open dialog open across rotation.
        val deleteDialogShown = rememberSaveable { mutableStateOf(false) }
        Scaffold(
            topBar = {
                AppTopBar(
                    title = title,
                    onBackClick = ::finish,
                    actions = {
                        // Only a stored profile has anything to delete.
                        if (guid.isNotEmpty()) {
                            IconButton(
                                onClick = { deleteDialogShown.value = true },
                                content = `ComposableSingletons$BaseServerActivityKt`.deleteIcon,
                            )
                        }
                        IconButton(onClick = onSave, content = `ComposableSingletons$BaseServerActivityKt`.saveIcon)
                    },
                )
            },
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState()),
                content = content,
            )
        }
        // Confirming calls removeProfile, which finishes the activity, so only dismissal resets
        // the flag.
        if (deleteDialogShown.value) {
            DeleteConfirmDialog(
                message = stringResource(R.string.confirm_delete_profile),
                onConfirm = { removeProfile() },
                onDismiss = { deleteDialogShown.value = false },
            )
        }
    }
}

/** The profile that the intent's "guid" names, or a new one of [type] in the group "subscriptionId". */
internal fun Activity.editedProfile(type: EConfigType): ProfileItem =
    MmkvManager.decodeServerConfig(intent.getStringExtra("guid").orEmpty())
        ?: ProfileItem.create(type).apply {
            // Only a new profile gets a group here. When the intent names none, it goes into the
            // default group.
            subscriptionId = intent.getStringExtra("subscriptionId") ?: MmkvManager.DEFAULT_SUBSCRIPTION_ID
        }

/**
 * Stores [config] under the intent's "guid" (a new guid for a new profile), has the main screen
 * rebuild its tabs and closes the editor. A blank address, a port that is not a positive number
 * (Hysteria2 may have none) or a failed [validate] is refused with a toast instead.
 */
internal fun Activity.storeProfile(config: ProfileItem, validate: (ProfileItem) -> Boolean = { true }): Boolean {
    // The checks run in this order and stop at the first failure. Each toast shows the label of
    // the field that failed.
    if (config.server.isNullOrBlank()) {
        toast(R.string.server_lab_address)
        return false
    }
    // toIntOrNull turns an empty or non-numeric port into 0. So "", "abc", "0" and "-1" are all
    // refused, while "443" passes.
    if (config.configType != EConfigType.HYSTERIA2 && (config.serverPort?.toIntOrNull() ?: 0) <= 0) {
        toast(R.string.server_lab_port)
        return false
    }
    // The type's own check runs last and only sees a profile that already has an address and port.
    // It shows its own toast.
    if (!validate(config)) return false
    MmkvManager.encodeServerConfig(intent.getStringExtra("guid").orEmpty(), config)
    // The main screen may still be behind this editor: it rebuilds its tabs and counts now.
    SettingsChangeManager.makeSetupGroupTab()
    // Returns true only after the write, the tab rebuild and the finish have all run.
    finish()
    return true
}

/** Removes the intent's profile, has the main screen rebuild its tabs and closes the editor. */
internal fun Activity.removeProfile() {
    // Follows the same closing steps as storeProfile: write to storage, tab rebuild, then finish.
    MmkvManager.removeServer(intent.getStringExtra("guid").orEmpty())
    SettingsChangeManager.makeSetupGroupTab()
    finish()
}

/** Option lists of [CommonStreamSecurityFields]. */
data class ServerFieldOptions(
    val streamSecurities: List<String>,
    val fingerprints: List<String>,
    val alpns: List<String>,
)

/**
 * The lists come from string arrays in resource order and are read again on every call.
 */
@Composable
fun rememberFieldOptions(): ServerFieldOptions = ServerFieldOptions(
    streamSecurities = stringArrayResource(R.array.streamsecurityxs).toList(),
    fingerprints = stringArrayResource(R.array.streamsecurity_utls).toList(),
    alpns = stringArrayResource(R.array.streamsecurity_alpn).toList(),
)

@Composable
fun CommonBasicFields(state: ServerUiState) {
    /**
     * All three fields write raw text into the state. Nothing is checked until storeProfile, so a
     * port typed as letters is accepted at this point.
     */
    FormTextField(stringResource(R.string.server_lab_remarks), state.remarks, { state.remarks = it })
    FormTextField(stringResource(R.string.server_lab_address), state.address, { state.address = it })
    FormTextField(stringResource(R.string.server_lab_port), state.port, { state.port = it }, keyboardType = KeyboardType.Number)
}

/**
 * Stream security and, unless it is blank, the TLS fields: SNI, ALPN, fingerprint, allow insecure
 * and the pinned CA SHA-256, which the fetch button reads from the server of [buildConfig].
 */
@Composable
fun CommonStreamSecurityFields(
    state: ServerUiState,
    fieldOptions: ServerFieldOptions,
    scope: CoroutineScope,
    buildConfig: () -> ProfileItem,
) {
    // Read during composition, because the click handler below cannot read composition locals.
    val context = LocalContext.current
    FormDropdownField(stringResource(R.string.server_lab_stream_security), state.streamSecurity,
        fieldOptions.streamSecurities, { state.streamSecurity = it })
    // A blank security value hides the TLS fields but does not clear them, so their values stay in
    // the state.
    if (state.streamSecurity.isNotBlank()) {
        FormTextField(stringResource(R.string.server_lab_sni), state.sni, { state.sni = it })
        FormDropdownField(stringResource(R.string.server_lab_alpn), state.alpn, fieldOptions.alpns, { state.alpn = it })
        FormDropdownField(stringResource(R.string.server_lab_fingerprint), state.fingerPrint,
            fieldOptions.fingerprints, { state.fingerPrint = it })
        FormToggleField(stringResource(R.string.server_lab_allow_insecure), state.allowInsecure, { state.allowInsecure = it })
        FormTextField(stringResource(R.string.server_lab_pinned_ca256), state.pinnedCA256, { state.pinnedCA256 = it })
        // enabled follows isFetchingCert, which this code changes only through the fetch's first
        // callback.
        Button(
            onClick = {
                // The form as it stands, so an address typed but not saved yet is the one asked.
                val config = buildConfig()
                scope.launch {
                    // Runs in the caller's scope, so the fetch lives as long as that scope does.
                    // The result reaches pinnedCA256 through the second callback.
                    fetchCertificateSha256(context, config, { state.isFetchingCert = it }, { state.pinnedCA256 = it })
                }
            },
            modifier = Modifier.padding(start = 16.dp),
            enabled = !state.isFetchingCert,
            content = `ComposableSingletons$BaseServerActivityKt`.fetchCaLabel,
        )
    }
}
