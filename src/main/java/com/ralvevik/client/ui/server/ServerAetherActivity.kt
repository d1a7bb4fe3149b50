/*
 * Builds the Compose editor for Aether profiles on top of BaseServerActivity. Every field is bound
 * to a saveable ServerUiState, and the chosen protocol is read again on each recomposition to
 * decide which fields appear. validateProtocolConfig turns a custom command that fails to parse,
 * or any problem reported by AetherFmt.normalize, into a toast and a rejection. The identity card
 * runs key renewal, endpoint scanning and key reset on the IO dispatcher, one at a time, guarded
 * by a shared working label. Each action streams lines into an on-screen log and re-reads the key
 * status on the UI thread when it ends, and a successful scan copies the found endpoint back into
 * the form.
 */
package com.ralvevik.client.ui.server

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralvevik.client.R
import com.ralvevik.client.core.aether.AetherCore
import com.ralvevik.client.core.aether.AetherIdentityManager
import com.ralvevik.client.core.aether.AetherScanner
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.AetherProtocol
import com.ralvevik.client.enums.AetherPsiphon
import com.ralvevik.client.enums.AetherTor
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.extension.nullIfBlank
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.fmt.AetherFmt
import com.ralvevik.client.ui.compose.FormDropdownField
import com.ralvevik.client.ui.compose.FormTextField
import com.ralvevik.client.ui.compose.FormToggleField
import com.ralvevik.client.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Editor for Aether profiles: the egress protocol with its fields, the Psiphon/Tor carriers
 * and the device identity.
 */
class ServerAetherActivity : BaseServerActivity() {

    /**
     * Tells the base class which profile type this editor handles; ScreenContent also uses its
     * string as the scaffold title.
     */
    override val serverConfigType: EConfigType = EConfigType.AETHER

    @Composable
    override fun ScreenContent() {
        // This scope is tied to the composition, and the identity section launches its IO work in
        // it, so a running action is cancelled when the screen leaves composition.
        val scope = rememberCoroutineScope()
        // Form state survives configuration changes through the saver.
        val state = rememberSaveable(saver = ServerUiState.Saver) {
            // Runs only when nothing was restored, so the form is seeded from initialConfig once
            // and later edits are not overwritten on rotation.
            ServerUiState.from(initialConfig)
        }
        // Assigned on every recomposition, so the state is typed Aether whatever type
        // ServerUiState.from derived from initialConfig.
        state.configType = EConfigType.AETHER

        // The second argument runs when the user saves and hands the current form state to the
        // base class's saveServer.
        ServerEditorScaffold(serverConfigType.toString(), { saveServer(state) }) {
            CommonBasicFields(state)

            // Parsed from the stored string on each recomposition, so picking another protocol in
            // the dropdown immediately changes which fields follow.
            val protocol = AetherProtocol.fromString(state.aetherProtocol)
            val masque = protocol.overMasque
            val twoHops = protocol.twoHops

            // The egress protocol and its Aether-specific knobs (scan/obfuscation/IP/transport + hops).
            FormDropdownField(stringResource(R.string.server_lab_aether_protocol), state.aetherProtocol,
                stringArrayResource(R.array.aether_protocols).toList(), { state.aetherProtocol = it })
            FormDropdownField(stringResource(R.string.server_lab_aether_scan_mode), state.aetherScanMode,
                stringArrayResource(R.array.aether_scan_modes).toList(), { state.aetherScanMode = it })
            FormDropdownField(stringResource(R.string.server_lab_aether_obfuscation), state.aetherObfuscation,
                stringArrayResource(R.array.aether_obfuscations).toList(), { state.aetherObfuscation = it })
            FormDropdownField(stringResource(R.string.server_lab_aether_ip_version), state.aetherIpVersion,
                stringArrayResource(R.array.aether_ip_versions).toList(), { state.aetherIpVersion = it })
            // The transport choice appears only for protocols that run over MASQUE. Hiding a field
            // never clears its value, so the state keeps whatever was set before.
            if (masque) {
                FormDropdownField(stringResource(R.string.server_lab_aether_transport), state.aetherTransport,
                    stringArrayResource(R.array.aether_transports).toList(), { state.aetherTransport = it })
            }
            // Outer and inner hop fields appear only for two-hop protocols. A scan can also fill
            // them, in the identity section.
            if (twoHops) {
                FormTextField(stringResource(R.string.server_lab_aether_outer_hop), state.aetherWiwOuter, { state.aetherWiwOuter = it })
                FormTextField(stringResource(R.string.server_lab_aether_inner_hop), state.aetherWiwInner, { state.aetherWiwInner = it })
            }

            // MASQUE takes SNI and path; the other protocols take WireGuard-style keys and addresses.
            if (protocol == AetherProtocol.MASQUE) {
                FormTextField(stringResource(R.string.server_lab_sni), state.sni, { state.sni = it })
                FormTextField(stringResource(R.string.server_lab_path), state.path, { state.path = it })
            } else {
                FormTextField(stringResource(R.string.server_lab_secret_key), state.secretKey, { state.secretKey = it })
                FormTextField(stringResource(R.string.server_lab_public_key), state.publicKey, { state.publicKey = it })
                FormTextField(stringResource(R.string.server_lab_preshared_key), state.preSharedKey, { state.preSharedKey = it })
                FormTextField(stringResource(R.string.server_lab_local_address), state.localAddress, { state.localAddress = it })
                FormTextField(stringResource(R.string.server_lab_reserved), state.reserved, { state.reserved = it })
                // The numeric keyboard is only an input hint; the MTU is still stored as free text
                // in the state.
                FormTextField(stringResource(R.string.server_lab_local_mtu), state.mtu, { state.mtu = it }, keyboardType = KeyboardType.Number)
            }

            FormTextField(stringResource(R.string.server_lab_aether_dns), state.aetherDns, { state.aetherDns = it })
            FormTextField(stringResource(R.string.server_lab_aether_exit_loc), state.aetherExitLoc, { state.aetherExitLoc = it })
            // Stored as text; a port that AetherFmt.normalize rejects is reported as
            // INVALID_LISTEN_PORT by validateProtocolConfig.
            FormTextField(stringResource(R.string.server_lab_aether_listen_port), state.aetherListenPort, { state.aetherListenPort = it }, keyboardType = KeyboardType.Number)
            FormTextField(stringResource(R.string.server_lab_aether_command), state.aetherCommand, { state.aetherCommand = it })

            AetherCarriersSection(state)

            AetherIdentitySection(state, scope)
        }
    }

    /** Reject configs the runner can't start, with a toast naming the problem. */
    override fun validateProtocolConfig(config: ProfileItem): Boolean {
        // A custom command must parse.
        val command = config.aetherCommand?.nullIfBlank()
        // A blank command becomes null through nullIfBlank and skips this check. The check runs
        // before normalize, so a command that won't parse is reported ahead of any other problem.
        if (command != null && AetherCore.ofCommand(command) == null) {
            toastError(R.string.server_lab_aether_command_bad)
            return false
        }

        // A null result from normalize means no problem was found. The when has no else branch, so
        // it compiles only while every Problem value is handled here; a new value needs its own
        // branch and message.
        return when (AetherFmt.normalize(config)) {
            null -> true
            // Psiphon and Tor share one message, because either one needing MASQUE is fixed the
            // same way.
            AetherFmt.Problem.PSIPHON_NEEDS_MASQUE, AetherFmt.Problem.TOR_NEEDS_MASQUE -> {
                toastError(R.string.server_lab_aether_needs_masque)
                false
            }
            AetherFmt.Problem.TOR_PSIPHON_CONFLICT -> {
                toastError(R.string.server_lab_aether_tor_psiphon_conflict)
                false
            }
            AetherFmt.Problem.TOR_BRIDGES_MISSING -> {
                toastError(R.string.server_lab_aether_tor_bridges_missing)
                false
            }
            AetherFmt.Problem.INVALID_EXIT_LOC -> {
                toastError(R.string.server_lab_aether_exit_loc_bad)
                false
            }
            AetherFmt.Problem.INVALID_DNS -> {
                toastError(R.string.server_lab_aether_dns_bad)
                false
            }
            AetherFmt.Problem.INVALID_PEER -> {
                toastError(R.string.server_lab_aether_peer_bad)
                false
            }
            // A malformed hop and a hop shared by both positions share one message.
            AetherFmt.Problem.INVALID_HOP, AetherFmt.Problem.SHARED_HOP -> {
                toastError(R.string.server_lab_aether_hop_bad)
                false
            }
            AetherFmt.Problem.INVALID_LISTEN_PORT -> {
                toastError(R.string.server_lab_aether_listen_port_bad)
                false
            }
        }
    }

    /** Psiphon and Tor carriers (off/chain/reverse); their knobs show once a carrier is on. */
    @Composable
    private fun AetherCarriersSection(state: ServerUiState) {
        // Both carriers are parsed from their stored strings on each recomposition, as the
        // protocol is in ScreenContent.
        val psiphon = AetherPsiphon.fromString(state.aetherPsiphon)
        val tor = AetherTor.fromString(state.aetherTor)
        // The same MASQUE flag as in ScreenContent; it decides whether a reverse carrier gets the
        // warning note.
        val masque = AetherProtocol.fromString(state.aetherProtocol).overMasque

        // A reverse carrier needs MASQUE.
        FormDropdownField(stringResource(R.string.server_lab_aether_psiphon), state.aetherPsiphon,
            stringArrayResource(R.array.aether_psiphons).toList(), { state.aetherPsiphon = it },
            note = if (psiphon == AetherPsiphon.REVERSE && !masque) stringResource(R.string.server_lab_aether_needs_masque) else null)
        // The Psiphon settings appear for any carrier other than OFF, chain or reverse alike.
        // Turning the carrier off hides them but keeps their values.
        if (psiphon != AetherPsiphon.OFF) {
            FormDropdownField(stringResource(R.string.server_lab_aether_psiphon_mode), state.aetherPsiphonMode,
                stringArrayResource(R.array.aether_psiphon_modes).toList(), { state.aetherPsiphonMode = it })
            FormTextField(stringResource(R.string.server_lab_aether_psiphon_cdn_ips), state.aetherPsiphonCdnIps, { state.aetherPsiphonCdnIps = it })
            FormTextField(stringResource(R.string.server_lab_aether_psiphon_cdn_sni), state.aetherPsiphonCdnSni, { state.aetherPsiphonCdnSni = it })
            FormTextField(stringResource(R.string.server_lab_aether_psiphon_cdn_sets), state.aetherPsiphonCdnSets, { state.aetherPsiphonCdnSets = it })
            FormTextField(stringResource(R.string.server_lab_aether_psiphon_region), state.aetherPsiphonRegion, { state.aetherPsiphonRegion = it })
            // Bundled-list choice is a plain on/off toggle, unlike the other Psiphon fields, which
            // are free text.
            FormToggleField(stringResource(R.string.server_lab_aether_psiphon_bundled), state.aetherPsiphonBundledList, { state.aetherPsiphonBundledList = it })
        }
        // Tor and Psiphon may both be on only as a chain/reverse pair.
        val torNote = when {
            // The first matching branch wins, so a reverse Tor without MASQUE shows the MASQUE
            // note even when it also clashes with Psiphon. Examples for the second branch: Tor
            // CHAIN with Psiphon CHAIN gives the conflict note, and Tor CHAIN with Psiphon REVERSE
            // gives none. These notes only annotate the dropdown and don't stop input.
            tor == AetherTor.REVERSE && !masque -> stringResource(R.string.server_lab_aether_needs_masque)
            tor != AetherTor.OFF && psiphon != AetherPsiphon.OFF &&
                !(tor == AetherTor.CHAIN && psiphon == AetherPsiphon.REVERSE) &&
                !(tor == AetherTor.REVERSE && psiphon == AetherPsiphon.CHAIN) ->
                stringResource(R.string.server_lab_aether_tor_psiphon_conflict)
            else -> null
        }
        // The note computed above is shown under the Tor dropdown.
        FormDropdownField(stringResource(R.string.server_lab_aether_tor), state.aetherTor,
            stringArrayResource(R.array.aether_tors).toList(), { state.aetherTor = it },
            note = torNote)
        // The bridge settings appear only while a Tor carrier is on.
        if (tor != AetherTor.OFF) {
            FormDropdownField(stringResource(R.string.server_lab_aether_tor_bridges), state.aetherTorBridges,
                stringArrayResource(R.array.aether_tor_bridges).toList(), { state.aetherTorBridges = it })
            // Own bridges take free-text lines; otherwise a relay set is picked.
            if (state.aetherTorBridges == "own") {
                // This free-text field appears only when the stored bridge choice equals the
                // literal "own" exactly; any other value shows the relay-set dropdown instead.
                FormTextField(stringResource(R.string.server_lab_aether_tor_bridge_lines), state.aetherTorBridgeLines, { state.aetherTorBridgeLines = it })
            } else {
                FormDropdownField(stringResource(R.string.server_lab_aether_tor_relays), state.aetherTorRelays,
                    stringArrayResource(R.array.aether_tor_relays).toList(), { state.aetherTorRelays = it })
            }
        }
    }

    /** Two-step identity: renew the key, then, once a key exists, scan for the server endpoint
     *  (address, port and hops). */
    @Composable
    private fun AetherIdentitySection(state: ServerUiState, scope: CoroutineScope) {
        // The context is captured here because the IO actions below call the identity manager and
        // scanner with it.
        val context = LocalContext.current
        val protocol = AetherProtocol.fromString(state.aetherProtocol)
        // Keyed on the protocol, so switching protocol reads the identity status again for the new
        // one. Actions also replace it after they finish.
        val status = remember(protocol) { mutableStateOf(AetherIdentityManager.status(context, protocol)) }
        // Label of the action that is running; null when idle.
        val working = remember { mutableStateOf<String?>(null) }
        // The log survives recomposition. Each action clears it when it starts, and only its last
        // 10 lines are shown.
        val log = remember { mutableStateListOf<String>() }
        // stringResource is composable and can't be called inside the click lambdas, so the labels
        // are resolved here. newKey, scan and resetKey double as the working label of their
        // action.
        val newKey = stringResource(R.string.server_lab_aether_new_key)
        val scan = stringResource(R.string.server_lab_aether_scan)
        val workingLabel = stringResource(R.string.server_lab_aether_working)
        val scanNeedsKey = stringResource(R.string.server_lab_aether_scan_needs_key)
        val resetKey = stringResource(R.string.server_lab_aether_reset_key)
        val noteText = stringResource(R.string.server_lab_aether_note)
        val vpnOn = stringResource(R.string.server_lab_aether_vpn_on)
        val vpnOff = stringResource(R.string.server_lab_aether_vpn_off)
        // A null primary means no key exists; hasKey then disables scanning and reset.
        val current = status.value.primary
        val hasKey = current != null

        // Runs one action at a time on the IO dispatcher, streaming its lines into the log.
        fun runOneShot(label: String, action: ((String) -> Unit) -> Unit) {
            // A second request while any action runs returns at once. This backs up the disabled
            // buttons.
            if (working.value != null) return
            // The label is set synchronously, before launching, so a click arriving before the
            // coroutine starts is already rejected.
            working.value = label
            log.clear()
            // The action blocks on the IO dispatcher. Its output is posted back with
            // runOnUiThread, so the snapshot list is only changed on the main thread.
            scope.launch(Dispatchers.IO) {
                try {
                    // Every line the action reports is appended to the on-screen log.
                    action { line -> this@ServerAetherActivity.runOnUiThread { log.add(line) } }
                } finally {
                    // The finally block runs after success or an exception, so the status refresh
                    // and the unlock always happen.
                    this@ServerAetherActivity.runOnUiThread {
                        // The status is re-read on the main thread, so a new or removed key shows
                        // as soon as the action ends.
                        status.value = AetherIdentityManager.status(context, protocol)
                        // The label is cleared only if it still names this action, so it never
                        // unlocks work started under another label.
                        if (working.value == label) working.value = null
                    }
                }
            }
        }

        // The card holds the key status, both steps, the reset button and the log.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = stringResource(R.string.server_lab_aether_identity), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // Key state
                if (current != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(8.dp))
                        Text(text = stringResource(R.string.server_lab_aether_key_ready), style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(6.dp))
                    // The device id is always shown; the address lines below appear only when
                    // non-blank.
                    Text(text = current.deviceId, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    if (current.ipv4.isNotBlank()) Text(text = current.ipv4, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    if (current.ipv6.isNotBlank()) Text(text = current.ipv6, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("•", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.width(8.dp))
                        Text(text = stringResource(R.string.server_lab_aether_no_identity), style = MaterialTheme.typography.bodyMedium)
                    }
                }

                Spacer(Modifier.height(16.dp))
                HorizontalDivider()
                Spacer(Modifier.height(16.dp))

                // Step 1 — renew the key.
                run {
                    // t serves as both the button text and the working label, so working.value ==
                    // t tells whether this step is the one running.
                    val t = newKey
                    StepHeader(1, t, working.value == t)
                    Text(text = vpnOn, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // Renewal receives a profile built from the current form values through
                    // toProfileItem, so unsaved edits are used. The button is disabled while any
                    // action runs.
                    Button(
                        onClick = {
                            runOneShot(t) { onLine ->
                                AetherIdentityManager.renew(context, state.toProfileItem(initialConfig)) { line ->
                                    LogUtil.d("com.ralvevik.client", "aether key | $line")
                                    // Each line goes to the debug log and also to the on-screen
                                    // log.
                                    onLine(line)
                                }
                            }
                        },
                        enabled = working.value == null,
                        content = { if (working.value == t) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }; Text(if (working.value == t) workingLabel else t) },
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Step 2 — scan for the endpoint (address, port and hops). Needs a key.
                run {
                    // Same pattern as step 1, but this button also needs an existing key.
                    val t = scan
                    StepHeader(2, t, working.value == t)
                    Text(text = vpnOff, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            runOneShot(t) { onLine ->
                                val item = state.toProfileItem(initialConfig)
                                // Blocks on the IO dispatcher. A null result leaves both the
                                // profile copy and the form unchanged.
                                val result = AetherScanner.scan(context, item) { line ->
                                    LogUtil.d("com.ralvevik.client", "aether scan | $line")
                                    onLine(line)
                                }
                                if (result != null) {
                                    // The form is filled afterwards from item's fields, so this
                                    // call determines what the scan puts back into the form.
                                    AetherScanner.apply(item, result)
                                    // The form state is Compose state, so it is written on the
                                    // main thread. Null fields become empty strings, which clears
                                    // hops when the updated item has none.
                                    this@ServerAetherActivity.runOnUiThread {
                                        state.address = item.server ?: ""
                                        state.port = item.serverPort ?: ""
                                        state.aetherWiwOuter = item.aetherWiwOuter ?: ""
                                        state.aetherWiwInner = item.aetherWiwInner ?: ""
                                    }
                                }
                            }
                        },
                        enabled = working.value == null && hasKey,
                        content = {
                            if (working.value == t) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
                            Text(
                                when {
                                    // A running scan shows the working label first; without a key
                                    // the button explains why it is disabled.
                                    working.value == t -> workingLabel
                                    !hasKey -> scanNeedsKey
                                    else -> t
                                }
                            )
                        },
                    )
                }

                Spacer(Modifier.height(12.dp))
                // Reset bypasses runOneShot: it sets its own label, clears working unconditionally
                // when done, and reports no log lines.
                TextButton(
                    onClick = {
                        if (working.value != null) return@TextButton
                        working.value = resetKey; log.clear()
                        scope.launch(Dispatchers.IO) {
                            try {
                                // Runs on the IO dispatcher; the finally block still refreshes the
                                // status and unlocks the other actions if this call throws.
                                AetherIdentityManager.reset(context, protocol)
                            } finally {
                                this@ServerAetherActivity.runOnUiThread {
                                    status.value = AetherIdentityManager.status(context, protocol)
                                    // Cleared without checking the label, unlike runOneShot.
                                    working.value = null
                                }
                            }
                        }
                    },
                    enabled = working.value == null && hasKey,
                    content = { Text(resetKey) },
                )
                Spacer(Modifier.height(8.dp))
                Text(text = noteText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

                // The log box appears only after an action has produced output, and it shows at
                // most the last 10 lines.
                if (log.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        content = { Text(modifier = Modifier.padding(10.dp), text = log.takeLast(10).joinToString("\n"), style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace) },
                    )
                }
            }
        }
    }

    @Composable
    private fun StepHeader(number: Int, label: String, working: Boolean) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The number badge switches to the filled accent while its step is running.
            Surface(
                shape = MaterialTheme.shapes.extraSmall,
                // Filled accent while the step is running.
                color = if (working) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                content = { Text(number.toString(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelLarge) },
            )
            Spacer(Modifier.width(8.dp))
            Text(text = label, style = MaterialTheme.typography.titleSmall)
        }
    }

}
