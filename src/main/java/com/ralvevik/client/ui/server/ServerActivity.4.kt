package com.ralvevik.client.ui.server

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.ui.compose.FormDropdownField
import com.ralvevik.client.ui.compose.FormTextField
import com.ralvevik.client.ui.compose.SettingsSwitchItem
import kotlinx.coroutines.CoroutineScope

// Adds the server form items to the lazy list: the address, port, identity, encryption, security, secret and
// transport fields, each shown only when its flag, transport type or stream security asks for it.
private fun LazyListScope.serverFormItems(
    configType: EConfigType,
    showIdFlow: Boolean,
    showPassword: Boolean,
    showPasswordFlow: Boolean,
    showHysteria: Boolean,
    showIdEncryption: Boolean,
    showUserPassword: Boolean,
    showWireguard: Boolean,
    netTcpHeaderType: List<String>,
    netKcpHeaderType: List<String>,
    grpcModeItems: List<String>,
    xhttpModeItems: List<String>,
    remarks: MutableState<String>,
    address: MutableState<String>,
    port: MutableState<String>,
    identity: MutableState<String>,
    encryption: MutableState<String>,
    cryptKeyItems: List<String>,
    encryptionOption: MutableState<String>,
    security4: MutableState<String>,
    flowList: List<String>,
    flow: MutableState<String>,
    passwordFlowList: List<String>,
    secretKey: MutableState<String>,
    publicKey: MutableState<String>,
    presharedKey: MutableState<String>,
    reserved: MutableState<String>,
    localAddress: MutableState<String>,
    localMtu: MutableState<String>,
    obfsPassword: MutableState<String>,
    portHop: MutableState<String>,
    portHopInterval: MutableState<String>,
    bandwidthDown: MutableState<String>,
    bandwidthUp: MutableState<String>,
    netItems: List<String>,
    network: MutableState<String>,
    networkApply: MutableState<String>,
    networkOptionA: MutableState<String>,
    networkOptionB: MutableState<String>,
    xhttpExtra: MutableState<String>,
    kcpMtu: MutableState<String>,
    kcpTti: MutableState<String>,
    finalMask: MutableState<String>,
    extraTransportItems: List<String>,
    extraTransport: MutableState<String>,
    streamSecurity: List<String>,
    security: MutableState<String>,
    tlsServerName: MutableState<String>,
    alpnList: List<String>,
    alpn: MutableState<String>,
    allowInsecure: MutableState<Boolean>,
    fingerprintList: List<String>,
    fingerprint: MutableState<String>,
    tlsOption1: MutableState<String>,
    tlsOption2: MutableState<String>,
    tlsOption3: MutableState<String>,
    tlsOption4: MutableState<String>,
    context: Context,
    realityPublicKey: MutableState<String>,
    transportOption1: MutableState<String>,
    transportOption2: MutableState<String>,
    transportOption3: MutableState<String>,
    transportOption4: MutableState<String>,
    transportOption5: MutableState<String>,
    transportOption6: MutableState<String>,
    transportOption7: MutableState<String>,
    tlsOption5: MutableState<String>,
    tlsOption6: MutableState<String>,
    tlsOption7: MutableState<String>,
    profile: ProfileItem,
    scope: CoroutineScope,
    fetchState: MutableState<Boolean>
) {
    item {
        FormTextField(
            label = stringResource(R.string.server_lab_remarks),
            value = remarks.value,
            onValueChange = { remarks.value = it }
        )
    }
    item {
        FormTextField(
            label = stringResource(R.string.server_lab_address),
            value = address.value,
            onValueChange = { address.value = it }
        )
    }
    // Hysteria2 gets no port field, but the port state is kept and still handed to the certificate
    // fetch below, so any value already in it stays in effect.
    if (configType != EConfigType.HYSTERIA2) {
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_port),
                value = port.value,
                onValueChange = { port.value = it },
                keyboardType = KeyboardType.Number
            )
        }
    }
    // At most one identity layout is shown. When none of the id-flow, password, password-flow or
    // Hysteria flags is set, the encryption and user/password flags pick the fields. If neither of
    // those is set, no identity field appears at all.
    if (!showIdFlow && !showPassword && !showPasswordFlow && !showHysteria) {
        if (showIdEncryption) {
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_id),
                    value = identity.value,
                    onValueChange = { identity.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_encryption),
                    value = encryption.value,
                    onValueChange = { encryption.value = it }
                )
            }
            item {
                FormDropdownField(
                    label = R.string.server_lab_encryption_option,
                    items = cryptKeyItems,
                    selected = encryptionOption,
                    onItemSelected = { encryptionOption.value = it }
                )
            }
        } else if (showUserPassword) {
            // The user/password layout writes the same identity state as every other branch, only
            // under the id4 label, with security4 as the extra field.
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_security4),
                    value = security4.value,
                    onValueChange = { security4.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_id4),
                    value = identity.value,
                    onValueChange = { identity.value = it }
                )
            }
        }
    } else {
        // The plain id label is used only when id-flow is the sole flag set. Any password-style or
        // Hysteria flag switches it to the id3 label.
        item {
            FormTextField(
                label = stringResource(
                    if (!showPassword && !showPasswordFlow && !showHysteria) R.string.server_lab_id
                    else R.string.server_lab_id3
                ),
                value = identity.value,
                onValueChange = { identity.value = it }
            )
        }
    }

    // Both flow dropdowns write the one flow state. If showIdFlow and showPasswordFlow were both
    // set, two dropdowns would edit the same value.
    if (showIdFlow) {
        item {
            FormDropdownField(
                label = R.string.server_lab_flow,
                items = flowList,
                selected = flow,
                onItemSelected = { flow.value = it }
            )
        }
    }

    // The list here is passwordFlowList, so a flow value picked under the id-flow list may not
    // appear among these items.
    if (showPasswordFlow) {
        item {
            FormDropdownField(
                label = R.string.server_lab_flow,
                items = passwordFlowList,
                selected = flow,
                onItemSelected = { flow.value = it }
            )
        }
    }
    // These fields are added only for WireGuard. Their states keep their values while hidden.
    if (showWireguard) {
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_secret_key),
                value = secretKey.value,
                onValueChange = { secretKey.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_public_key),
                value = publicKey.value,
                onValueChange = { publicKey.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_preshared_key),
                value = presharedKey.value,
                onValueChange = { presharedKey.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_reserved),
                value = reserved.value,
                onValueChange = { reserved.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_local_address),
                value = localAddress.value,
                onValueChange = { localAddress.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_local_mtu),
                value = localMtu.value,
                onValueChange = { localMtu.value = it },
                keyboardType = KeyboardType.Number
            )
        }
    }
    // Hysteria fields are free text; port hop, interval and bandwidths get no number keyboard and
    // no check here.
    if (showHysteria) {
        item {
            FormTextField(
                label = stringResource(R.string.server_obfs_password),
                value = obfsPassword.value,
                onValueChange = { obfsPassword.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_port_hop),
                value = portHop.value,
                onValueChange = { portHop.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_port_hop_interval),
                value = portHopInterval.value,
                onValueChange = { portHopInterval.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_bandwidth_down),
                value = bandwidthDown.value,
                onValueChange = { bandwidthDown.value = it }
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_bandwidth_up),
                value = bandwidthUp.value,
                onValueChange = { bandwidthUp.value = it }
            )
        }
    }
    item {
        FormDropdownField(
            label = R.string.server_lab_network,
            items = netItems,
            selected = network,
            onItemSelected = { network.value = it }
        )
    }
    // The "---" fallback is a single item, so other networks never show the mode dropdown.
    // Example: TCP with two header types shows it, while WS falls to the one-item list and hides
    // it.
    val optionItems = when (network.value) {
        NetworkType.TCP.type -> netTcpHeaderType
        NetworkType.KCP.type -> netKcpHeaderType
        NetworkType.GRPC.type -> grpcModeItems
        NetworkType.XHTTP.type -> xhttpModeItems
        else -> listOf("---")
    }
    // A mode list with one entry is hidden too. networkApply keeps its last value when the network
    // changes, even if that value is not in the new list.
    if (optionItems.size > 1) {
        item {
            FormDropdownField(
                label = R.string.server_lab_transport_mode,
                items = optionItems,
                selected = networkApply,
                onItemSelected = { networkApply.value = it }
            )
        }
    }
    // Both generic transport options are shown for every network, whatever the dropdown holds.
    item {
        FormTextField(
            label = stringResource(R.string.server_transport_option_1),
            value = networkOptionA.value,
            onValueChange = { networkOptionA.value = it }
        )
    }
    item {
        FormTextField(
            label = stringResource(R.string.server_transport_option_2),
            value = networkOptionB.value,
            onValueChange = { networkOptionB.value = it }
        )
    }
    // The extra field is matched on the exact XHTTP type string, as are the KCP fields below.
    if (network.value == NetworkType.XHTTP.type) {
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_xhttp_extra),
                value = xhttpExtra.value,
                onValueChange = { xhttpExtra.value = it }
            )
        }
    }
    if (network.value == NetworkType.KCP.type) {
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_kcp_mtu),
                value = kcpMtu.value,
                onValueChange = { kcpMtu.value = it },
                keyboardType = KeyboardType.Number
            )
        }
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_kcp_tti),
                value = kcpTti.value,
                onValueChange = { kcpTti.value = it },
                keyboardType = KeyboardType.Number
            )
        }
    }
    // The final mask field is shown for every network.
    item {
        FormTextField(
            label = stringResource(R.string.server_lab_final_mask),
            value = finalMask.value,
            onValueChange = { finalMask.value = it }
        )
    }
    // Only WS and XHTTP offer this second security dropdown. Its value is kept when another
    // network is chosen.
    if (network.value == NetworkType.WS.type || network.value == NetworkType.XHTTP.type) {
        item {
            FormDropdownField(
                label = R.string.server_lab_transport_security,
                items = extraTransportItems,
                selected = extraTransport,
                onItemSelected = { extraTransport.value = it }
            )
        }
    }
    item {
        FormDropdownField(
            label = R.string.server_lab_stream_security,
            items = streamSecurity,
            selected = security,
            onItemSelected = { security.value = it }
        )
    }
    // A blank security hides every SNI, ALPN, TLS and Reality field below. Their states are kept
    // and still reach the certificate fetch, though that item is only shown under "tls".
    if (security.value.isNotBlank()) {
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_sni),
                value = tlsServerName.value,
                onValueChange = { tlsServerName.value = it }
            )
        }
        item {
            FormDropdownField(
                label = R.string.server_lab_alpn,
                items = alpnList,
                selected = alpn,
                onItemSelected = { alpn.value = it }
            )
        }
        // The match is exact and case-sensitive. A non-blank value other than "tls" or "reality"
        // shows only SNI and ALPN.
        if (security.value == "tls") {
            item {
                SettingsSwitchItem(
                    title = stringResource(R.string.server_lab_allow_insecure),
                    checked = allowInsecure.value,
                    onCheckedChange = { allowInsecure.value = it }
                )
            }
            item {
                FormDropdownField(
                    label = R.string.server_lab_fingerprint,
                    items = fingerprintList,
                    selected = fingerprint,
                    onItemSelected = { fingerprint.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_cipher_suites),
                    value = tlsOption1.value,
                    onValueChange = { tlsOption1.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_ech_config_list),
                    value = tlsOption2.value,
                    onValueChange = { tlsOption2.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_verify_peer_cert_by_name),
                    value = tlsOption3.value,
                    onValueChange = { tlsOption3.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_pinned_ca256),
                    value = tlsOption4.value,
                    onValueChange = { tlsOption4.value = it }
                )
            }
            // Works on the whole form, so it gets every field of it.
            item {
                // Arguments are positional, so this order has to follow FetchCertificateItem's
                // parameter order. tlsOption5 to tlsOption7 sit between tlsOption1 and tlsOption2,
                // and realityPublicKey and the seven transport options are passed although this
                // form shows no fields for the transport options.
                FetchCertificateItem(
                    address, context, configType, port, remarks, identity, showIdFlow, showPasswordFlow, flow,
                    showIdEncryption, encryption, encryptionOption, showUserPassword, security4, showWireguard,
                    secretKey, publicKey, security, realityPublicKey, presharedKey, reserved, localAddress,
                    localMtu, showHysteria, obfsPassword, portHop, portHopInterval, bandwidthDown, bandwidthUp,
                    network, networkApply, networkOptionA, networkOptionB, transportOption1, transportOption2,
                    transportOption3, transportOption4, transportOption5, transportOption6, transportOption7,
                    xhttpExtra, finalMask, kcpMtu, kcpTti, extraTransport, tlsServerName, allowInsecure, alpn,
                    fingerprint, tlsOption1, tlsOption5, tlsOption6, tlsOption7, tlsOption2, tlsOption3,
                    tlsOption4, profile, scope, fetchState
                )
            }
        } else if (security.value == "reality") {
            // Reality uses its own public key state with the same label as the WireGuard public
            // key. Editing one never changes the other.
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_public_key),
                    value = realityPublicKey.value,
                    onValueChange = { realityPublicKey.value = it }
                )
            }
            // tlsOption5 to tlsOption7 belong to Reality here, while tlsOption1 to tlsOption4 are
            // the TLS-only fields above.
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_short_id),
                    value = tlsOption5.value,
                    onValueChange = { tlsOption5.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_spider_x),
                    value = tlsOption6.value,
                    onValueChange = { tlsOption6.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_mldsa65_verify),
                    value = tlsOption7.value,
                    onValueChange = { tlsOption7.value = it }
                )
            }
        }
    }
}
