/*
 * Edits an AnyTLS server profile in a Compose screen built on the base server editor. Edit state
 * is created from initialConfig, shown through the shared basic and stream-security sections plus
 * a password field, and passed to saveServer on save. Validation requires a password and fills in
 * a default security value.
 */
package com.ralvevik.client.ui.server

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.extension.toast
import com.ralvevik.client.ui.compose.FormTextField

class ServerAnytlsActivity : BaseServerActivity() {
    override val serverConfigType: EConfigType
        get() = EConfigType.ANYTLS

    @Composable
    override fun ScreenContent() {
        val fieldOptions = rememberFieldOptions()
        val scope = rememberCoroutineScope()
        // The saver keeps edits across activity recreation, and initialConfig seeds the state only
        // when nothing has been saved yet.
        val state = rememberSaveable(saver = ServerUiState.Saver) {
            ServerUiState.from(initialConfig)
        }
        // This is reassigned on every recomposition, so restored state still carries the ANYTLS
        // type.
        state.configType = EConfigType.ANYTLS
        ServerEditorScaffold(
            title = serverConfigType.toString(),
            onSave = { saveServer(state) },
        ) {
            CommonBasicFields(state = state)
            AnytlsProtocolFields(state = state)
            CommonStreamSecurityFields(
                state = state,
                fieldOptions = fieldOptions,
                scope = scope,
                buildConfig = { state.toProfileItem(initialConfig) },
            )
        }
    }

    override fun validateProtocolConfig(config: ProfileItem): Boolean {
        // A null or blank password blocks the save and shows a toast with the same label as the
        // password field.
        if (config.password.isNullOrBlank()) {
            toast(R.string.server_lab_id3)
            return false
        }
        // This changes the passed config in place: a missing security value becomes "tls" before
        // validation succeeds.
        if (config.security.isNullOrBlank()) {
            config.security = "tls"
        }
        return true
    }

    @Composable
    private fun AnytlsProtocolFields(state: ServerUiState) {
        FormTextField(stringResource(R.string.server_lab_id3), state.password, { state.password = it })
    }
}
