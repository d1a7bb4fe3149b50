package com.ralvevik.client.ui.server

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.ui.compose.AppTopBar
import com.ralvevik.client.ui.compose.verticalScrollbar
import kotlinx.coroutines.CoroutineScope

// Top bar of the server screen: optional address info button and the save button.
@Composable
private fun serverScreenTopBar(
    type: EConfigType, onBack: () -> Unit,
    manualAddress: String, preferAndroidWhole: Boolean, showAddrDialog: MutableState<Boolean>,
    onRequestSave: (ProfileItem) -> Unit,
    tunIntegrity: MutableState<TunStartupProbe.Result?>,
    warpGatewayField: MutableState<String>, warpIPv4Field: MutableState<String>,
    warpIPv6Field: MutableState<String>,
    isTunMode: Boolean, effectiveConfigIsWarp: Boolean,
    warpPrivateKeyField: MutableState<String>,
    useSingBoxCore: Boolean,
    warpPublicKeyField: MutableState<String>, warpPresharedField: MutableState<String>,
    tunIntegrityHasBlockingIssue: Boolean,
    warpMtuField: MutableState<String>,
    enableTunSplitRoutingChecked: Boolean,
    warpResField: MutableState<String>,
    warpDeviceNameField: MutableState<String>,
    warpRelayAddressField: MutableState<String>, warpRelayPortField: MutableState<String>,
    singBoxSplitMode: MutableState<Int>,
    singBoxDnsJson: MutableState<String>,
    singBoxTransport: MutableState<String>,
    singBoxGrpcServiceName: MutableState<String>,
    needLocation: Boolean,
    singBoxHttpPath: MutableState<String>,
    singBoxHttpHosts: MutableState<String>,
    singBoxWsPath: MutableState<String>,
    singBoxWsHeaders: MutableState<String>,
    singBoxRealityShortId: MutableState<String>,
    singBoxRealitySpiderX: MutableState<String>,
    singBoxAlpn: MutableState<String>,
    xrayStreamMode: MutableState<Int>,
    xrayKcpMtu: MutableState<String>,
    xrayKcpTti: MutableState<String>,
    xrayKcpRxBuf: MutableState<String>,
    xrayKcpTxBuf: MutableState<String>,
    xrayKcpHeader: MutableState<String>,
    xrayKcpSeed: MutableState<String>,
    xrayKcpEnableReuse: MutableState<Boolean>,
    xrayKcpCongestion: MutableState<Boolean>,
    xrayMuxConcurrency: MutableState<String>,
    xrayMuxSmux: MutableState<Boolean>,
    xrayMuxSmuxVersion: MutableState<String>,
    xrayMuxMaxRecv: MutableState<String>,
    xrayMuxMaxBuf: MutableState<String>,
    xrayExtraStreamSettings: MutableState<String>,
    hysteriaObfsPassword: MutableState<String>,
    hysteriaIdleTimeout: MutableState<String>,
    hysteriaRecvWindowConn: MutableState<String>,
    hysteriaRecvWindow: MutableState<String>,
    hysteriaDisableMtuDiscovery: MutableState<Boolean>,
    hysteriaPortHopping: MutableState<String?>,
    hysteriaPortHoppingInterval: MutableState<String>,
    snState: MutableState<String>, scState: MutableState<String>,
    enableTunSplitRouting: MutableState<Boolean>,
    item: ProfileItem,
) {
    // The info button appears only when a manual address is set and preferAndroidWhole is false,
    // and it is re-checked on every recomposition. Its click handler is remembered with
    // showAddrDialog as the key, so the same lambda is reused across recompositions. The handler
    // only sets the flag to true. The title is the enum's toString() of the config type.
    AppTopBar(
        title = type.toString(),
        onBack = onBack,
        actions = {
            if (manualAddress.isNotEmpty() && !preferAndroidWhole)
                IconButton(onClick = remember(showAddrDialog) {
                    { showAddrDialog.value = true }
                }) {
                    Icon(Icons.Default.Info, null)
                }

            // Builds the edited profile from the form fields and hands it to the save callback.
            IconButton(
                onClick = remember(
                    onRequestSave,
                    tunIntegrity,
                    warpGatewayField,
                    warpIPv4Field,
                    warpIPv6Field,
                    isTunMode,
                    effectiveConfigIsWarp,
                    warpPrivateKeyField,
                    useSingBoxCore,
                    warpPublicKeyField,
                    warpPresharedField,
                    tunIntegrityHasBlockingIssue,
                    warpMtuField,
                    enableTunSplitRoutingChecked,
                    warpResField,
                    warpDeviceNameField,
                    warpRelayAddressField,
                    warpRelayPortField,
                    singBoxSplitMode,
                    singBoxDnsJson,
                    singBoxTransport,
                    singBoxGrpcServiceName,
                    needLocation,
                    singBoxHttpPath,
                    singBoxHttpHosts,
                    singBoxWsPath,
                    singBoxWsHeaders,
                    singBoxRealityShortId,
                    singBoxRealitySpiderX,
                    singBoxAlpn,
                    xrayStreamMode,
                    xrayKcpMtu,
                    xrayKcpTti,
                    xrayKcpRxBuf,
                    xrayKcpTxBuf,
                    xrayKcpHeader,
                    xrayKcpSeed,
                    xrayKcpEnableReuse,
                    xrayKcpCongestion,
                    xrayMuxConcurrency,
                    xrayMuxSmux,
                    xrayMuxSmuxVersion,
                    xrayMuxMaxRecv,
                    xrayMuxMaxBuf,
                    xrayExtraStreamSettings,
                    hysteriaObfsPassword,
                    hysteriaIdleTimeout,
                    hysteriaRecvWindowConn,
                    hysteriaRecvWindow,
                    hysteriaDisableMtuDiscovery,
                    hysteriaPortHopping,
                    hysteriaPortHoppingInterval,
                    snState,
                    scState,
                    enableTunSplitRouting,
                    item
                ) {
                    {
                        // The profile is built when the button is clicked, not during composition.
                        // The MutableState holders are passed as objects, so the builder sees
                        // their values at click time. The plain Boolean arguments are copies taken
                        // at the last recomposition, which is why they also appear as remember
                        // keys above. Any new captured value must be added to that key list, or
                        // the click will use a stale value. The arguments are positional and many
                        // share the type MutableState<String>. They must follow the builder's
                        // parameter order, which groups the Booleans and item first and differs
                        // from this function's own order. Swapping two same-typed arguments still
                        // compiles and writes one field into another.
                        onRequestSave(
                            serverScreenBuildProfileItem(
                                isTunMode,
                                effectiveConfigIsWarp,
                                useSingBoxCore,
                                tunIntegrityHasBlockingIssue,
                                enableTunSplitRoutingChecked,
                                needLocation,
                                item,
                                tunIntegrity,
                                warpGatewayField,
                                warpIPv4Field,
                                warpIPv6Field,
                                warpPrivateKeyField,
                                warpPublicKeyField,
                                warpPresharedField,
                                warpMtuField,
                                warpResField,
                                warpDeviceNameField,
                                warpRelayAddressField,
                                warpRelayPortField,
                                singBoxSplitMode,
                                singBoxDnsJson,
                                singBoxTransport,
                                singBoxGrpcServiceName,
                                singBoxHttpPath,
                                singBoxHttpHosts,
                                singBoxWsPath,
                                singBoxWsHeaders,
                                singBoxRealityShortId,
                                singBoxRealitySpiderX,
                                singBoxAlpn,
                                xrayStreamMode,
                                xrayKcpMtu,
                                xrayKcpTti,
                                xrayKcpRxBuf,
                                xrayKcpTxBuf,
                                xrayKcpHeader,
                                xrayKcpSeed,
                                xrayKcpEnableReuse,
                                xrayKcpCongestion,
                                xrayMuxConcurrency,
                                xrayMuxSmux,
                                xrayMuxSmuxVersion,
                                xrayMuxMaxRecv,
                                xrayMuxMaxBuf,
                                xrayExtraStreamSettings,
                                hysteriaObfsPassword,
                                hysteriaIdleTimeout,
                                hysteriaRecvWindowConn,
                                hysteriaRecvWindow,
                                hysteriaDisableMtuDiscovery,
                                hysteriaPortHopping,
                                hysteriaPortHoppingInterval,
                                snState,
                                scState,
                                enableTunSplitRouting
                            )
                        )
                    }
                }
            ) {
                Icon(Icons.Default.Save, null)
            }
        },
    )
}

// Scrollable body of the server screen holding the profile settings list.
@Composable
private fun serverScreenContent(
    confListState: LazyListState,
    showTransport: MutableState<Boolean>, showTls: MutableState<Boolean>,
    configType: EConfigType, showAddrDialog: MutableState<Boolean>,
    isTunMode: Boolean, effectiveConfigIsWarp: Boolean, useSingBoxCore: Boolean,
    tunIntegrityHasBlockingIssue: Boolean,
    enableTunSplitRouting: MutableState<Boolean>, enableTunSplitRoutingChecked: Boolean,
    tunIntegrity: MutableState<TunStartupProbe.Result?>, recheckingTunIntegrity: MutableState<Boolean>,
    ruleEntitledCountries: List<com.ralvevik.client.dto.api.CountryCode>,
    needLocation: Boolean,
    ruleSelectedCountries: MutableState<List<String>>,
    ruleIsAdmin: MutableState<Boolean>,
    ruleUserScrollable: List<ExclusionEntry>,
    rulePresets: List<PackageListPresets.Preset>,
    preferAndroidWhole: Boolean,
    ruleCategoryRefresh: MutableState<Int>, ruleIpText: MutableState<String>,
    ruleAutoAdded: MutableState<Set<String>>,
    ruleAutoRemoved: MutableState<Set<String>>,
    adaptiveMtuState: MutableState<AndroidWholeAdaptiveMtu.Result?>,
    detectingAdaptiveMtu: MutableState<Boolean>, adaptiveMtuApplyStatus: MutableState<String?>,
    tlsAllowInsecureSelected: MutableState<Boolean>,
    vpnIpv6Enable: MutableState<Boolean>, vpnMetered: MutableState<Boolean>,
    autoAllowLanVpn: MutableState<Boolean>, vpnLastMode: MutableState<Int?>,
    ruleCountryBadges: List<String>, availableCountries: List<String>,
    vpnCountryNames: List<String>, sharedApps: List<String>,
    currentPerAppEntries: List<String>,
    autoLanSupported: MutableState<Boolean>,
    warpGatewayField: MutableState<String>, warpIPv4Field: MutableState<String>,
    warpIPv6Field: MutableState<String>, warpPrivateKeyField: MutableState<String>,
    warpPublicKeyField: MutableState<String>, warpPresharedField: MutableState<String>,
    warpMtuField: MutableState<String>,
    warpReservedValues: List<String>,
    warpResField: MutableState<String>,
    transportOptions: List<String>,
    hysteriaPortHopping: MutableState<String?>,
    hysteriaPortHoppingInterval: MutableState<String>,
    hopAddresses: List<String>,
    snState: MutableState<String>, scState: MutableState<String>,
    alprotocols: List<String>,
    warpDeviceNameField: MutableState<String>,
    warpRelayAddressField: MutableState<String>, warpRelayPortField: MutableState<String>,
    singBoxSplitMode: MutableState<Int>,
    singBoxDnsJson: MutableState<String>,
    context: Context,
    vpnAndroidWholeMode: MutableState<Int>,
    vpnCountries: MutableState<List<String>>,
    vpnSniToken: MutableState<String>, vpnCdnTarget: MutableState<String>,
    vpnCdnCategory: MutableState<String>,
    vpnCdnRange: MutableState<String>,
    vpnCdnDomain: MutableState<String>,
    vpnSniDonate: MutableState<Int>, vpnCdnDonate: MutableState<Int>,
    multiVpnEntries: MutableState<List<VpnEntry>>,
    multiVpnExpanded: MutableState<Set<String>>,
    item: ProfileItem,
    scope: CoroutineScope,
    innerPadding: PaddingValues,
) {
    // Modifier order matters here. padding(innerPadding) is applied first, then
    // consumeWindowInsets(innerPadding) marks those insets as already handled. Because of that,
    // imePadding() only adds the part of the keyboard inset that innerPadding does not already
    // cover. Placing imePadding() before the consume step would pad the bottom twice while the
    // keyboard is open. The scrollbar modifier gets the same LazyListState as the list, so it
    // tracks this list's scroll position. The bottom content padding is 36dp plus the navigation
    // bar inset, so the last item can scroll clear of the bar. For example, a 48dp bar gives 84dp
    // of bottom padding. Items are spaced 8dp apart.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
            .imePadding()
            .verticalScrollbar(confListState),
        state = confListState,
        contentPadding = PaddingValues(bottom = (36.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // `this` is the LazyListScope receiver of LazyColumn's content lambda. Passing it lets
        // serverScreenListContent add items to this list. The arguments are positional and include
        // many parameters of the same type, such as MutableState<String>, MutableState<Boolean>
        // and List<String>. Their order must match that function's parameters exactly, because a
        // swapped pair still compiles and binds one setting's state to another's field.
        serverScreenListContent(
            configType,
            isTunMode,
            effectiveConfigIsWarp,
            useSingBoxCore,
            tunIntegrityHasBlockingIssue,
            enableTunSplitRoutingChecked,
            needLocation,
            preferAndroidWhole,
            availableCountries,
            vpnCountryNames,
            sharedApps,
            currentPerAppEntries,
            showTransport,
            showTls,
            showAddrDialog,
            enableTunSplitRouting,
            tunIntegrity,
            ruleEntitledCountries,
            recheckingTunIntegrity,
            ruleSelectedCountries,
            ruleUserScrollable,
            ruleIsAdmin,
            rulePresets,
            ruleCategoryRefresh,
            ruleIpText,
            ruleAutoAdded,
            ruleAutoRemoved,
            adaptiveMtuState,
            detectingAdaptiveMtu,
            adaptiveMtuApplyStatus,
            tlsAllowInsecureSelected,
            vpnIpv6Enable,
            vpnMetered,
            autoAllowLanVpn,
            ruleCountryBadges,
            vpnLastMode,
            autoLanSupported,
            warpGatewayField,
            warpIPv4Field,
            warpIPv6Field,
            warpPrivateKeyField,
            warpPublicKeyField,
            warpPresharedField,
            warpReservedValues,
            warpMtuField,
            transportOptions,
            warpResField,
            hysteriaPortHopping,
            hopAddresses,
            hysteriaPortHoppingInterval,
            snState,
            alprotocols,
            scState,
            warpDeviceNameField,
            warpRelayAddressField,
            warpRelayPortField,
            singBoxSplitMode,
            context,
            vpnAndroidWholeMode,
            vpnCountries,
            vpnSniToken,
            vpnCdnTarget,
            vpnCdnCategory,
            vpnCdnRange,
            vpnCdnDomain,
            vpnSniDonate,
            vpnCdnDonate,
            multiVpnEntries,
            multiVpnExpanded,
            item,
            scope,
            singBoxDnsJson,
            this,
        )
    }
}
