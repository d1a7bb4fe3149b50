/*
 * Edits an AmneziaWG profile on the shared editor. The form state is seeded from initialConfig,
 * pinned to the AmneziaWG type and drawn as three blocks in order: address, WireGuard, then junk
 * packets. Each field writes raw text straight into ServerUiState. Save hands the state to
 * saveServer, whose checks cover only address and port, because validateProtocolConfig is not
 * overridden here. The numeric keyboards on the count, size and MTU fields do not check the text
 * that ends up stored.
 */
package com.ralvevik.client.ui.server

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ralvevik.client.R
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.ui.compose.FormTextField

/** Editor for AmneziaWG profiles: the WireGuard fields and the junk-packet fields. */
class ServerAmneziawgActivity : BaseServerActivity() {
    /**
     * Fixes the type of a new profile and, through toString, the screen title.
     */
    override val serverConfigType: EConfigType
        get() = EConfigType.AMNEZIAWG

    @Composable
    override fun ScreenContent() {
        // The Saver keeps typed values across rotation and process recreation. The initializer
        // runs only when nothing was saved, so initialConfig is read only then.
        val state = rememberSaveable(saver = ServerUiState.Saver) {
            ServerUiState.from(initialConfig)
        }
        // Set on every composition, so the state carries this type even when the stored profile
        // was read with another.
        state.configType = EConfigType.AMNEZIAWG
        ServerEditorScaffold(
            title = serverConfigType.toString(),
            onSave = { saveServer(state) },
        ) {
            // Remarks, address and port come first. No block reads another block's values.
            CommonBasicFields(state = state)
            WireguardFields(state = state)
            JunkPacketFields(state = state)
        }
    }

    @Composable
    private fun WireguardFields(state: ServerUiState) {
        // Keys and reserved bytes are kept as typed text; this form neither parses nor checks
        // them.
        FormTextField(stringResource(R.string.server_lab_secret_key), state.secretKey, { state.secretKey = it })
        FormTextField(stringResource(R.string.server_lab_public_key), state.publicKey, { state.publicKey = it })
        FormTextField(stringResource(R.string.server_lab_preshared_key), state.preSharedKey, { state.preSharedKey = it })
        FormTextField(stringResource(R.string.server_lab_reserved), state.reserved, { state.reserved = it })
        FormTextField(stringResource(R.string.server_lab_local_address), state.localAddress, { state.localAddress = it })
        // The MTU stays text, and storeProfile does not look at it.
        FormTextField(stringResource(R.string.server_lab_local_mtu), state.mtu, { state.mtu = it }, keyboardType = KeyboardType.Number)
    }

    @Composable
    private fun JunkPacketFields(state: ServerUiState) {
        // A heading that separates the junk-packet settings from the WireGuard ones above.
        Text(
            stringResource(R.string.server_amnezia_section),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        // The count and the four sizes use the numeric keyboard but are stored as the text typed.
        FormTextField(stringResource(R.string.server_awg_junk_packet_count), state.junkPacketCount,
            { state.junkPacketCount = it }, keyboardType = KeyboardType.Number)
        FormTextField(stringResource(R.string.server_awg_junk_packet_min), state.junkPacketMinSize,
            { state.junkPacketMinSize = it }, keyboardType = KeyboardType.Number)
        FormTextField(stringResource(R.string.server_awg_junk_packet_max), state.junkPacketMaxSize,
            { state.junkPacketMaxSize = it }, keyboardType = KeyboardType.Number)
        FormTextField(stringResource(R.string.server_awg_init_packet_junk), state.initPacketJunkSize,
            { state.initPacketJunkSize = it }, keyboardType = KeyboardType.Number)
        FormTextField(stringResource(R.string.server_awg_response_packet_junk), state.responsePacketJunkSize,
            { state.responsePacketJunkSize = it }, keyboardType = KeyboardType.Number)
        // The four headers are free text and use the default keyboard.
        FormTextField(stringResource(R.string.server_awg_init_header), state.initPacketJunkHeader, { state.initPacketJunkHeader = it })
        FormTextField(stringResource(R.string.server_awg_response_header), state.responsePacketJunkHeader, { state.responsePacketJunkHeader = it })
        FormTextField(stringResource(R.string.server_awg_cookie_header), state.cookiePacketJunkHeader, { state.cookiePacketJunkHeader = it })
        FormTextField(stringResource(R.string.server_awg_transport_header), state.transportPacketJunkHeader, { state.transportPacketJunkHeader = it })
    }
}
