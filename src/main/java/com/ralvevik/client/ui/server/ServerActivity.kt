/*
 * Edits one proxy profile in a Compose form and hands the result to the activity's save and delete
 * callbacks. ServerScreen holds every field as its own saveable MutableState seeded from the
 * initial profile and passes those states down: screenContent draws the top bar with the save and
 * delete buttons, while scaffoldContent and serverFormItems fill a lazy list whose rows follow the
 * config type, the chosen network and the stream security. On save, buildProfileItem copies the
 * initial profile with the current field values, so properties the form never touches keep their
 * stored values. Under TLS a button builds the same copy, connects to the server on an IO thread
 * and writes the certificate's SHA-256 into the pinned CA field.
 */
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.extension.nullIfBlank
import com.ralvevik.client.extension.toast
import com.ralvevik.client.service.CoreServiceManager
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.ui.compose.AppTopBar
import com.ralvevik.client.ui.compose.DeleteConfirmDialog
import com.ralvevik.client.ui.compose.FormDropdownField
import com.ralvevik.client.ui.compose.FormTextField
import com.ralvevik.client.ui.compose.SettingsSwitchItem
import com.ralvevik.client.ui.compose.verticalScrollbar
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor of the types that [ServerScreen] covers. The intent names a stored profile ("guid") or the
 * type of a new one ("createConfigType", going into the group "subscriptionId").
 */
class ServerActivity : BaseComponentActivity() {
    /**
     * Empty when the intent has no "guid" extra. ServerScreen treats an empty guid as a profile
     * that is not stored yet and hides the delete button for it. The lazy delegate reads the
     * intent only on first access, which happens in ScreenContent.
     */
    private val guid by lazy { intent.getStringExtra("guid").orEmpty() }
    /**
     * A missing "createConfigType" extra reads as 0, and a number that EConfigType.fromInt cannot
     * map gives null, which falls back to VMESS. The lazy delegate builds the profile once per
     * activity instance, so every recomposition of ScreenContent hands ServerScreen the same
     * object.
     */
    private val initialConfig by lazy {
        editedProfile(EConfigType.fromInt(intent.getIntExtra("createConfigType", 0)) ?: EConfigType.VMESS)
    }

    /**
     * The screen's type is read back from the built profile's configType rather than from the
     * intent extra, so the form layout follows whatever type that profile carries. isRunning is
     * sampled when this composes and is passed down as a plain Boolean that only decides whether
     * the delete button is offered.
     */
    @Composable
    override fun ScreenContent() {
        ServerScreen(
            guid = guid,
            configType = initialConfig.configType,
            initialConfig = initialConfig,
            isRunning = CoreServiceManager.isRunning(),
            onBackClick = ::finish,
            onSave = { storeProfile(it) },
            onDelete = { removeProfile() },
        )
    }
}

/**
 * Owns all form state and wires it to the top bar, the list body and the delete dialog. Each
 * rememberSaveable below has no keys, so initialConfig is read only on first composition, and
 * after recreation the saved text wins over it; a different initialConfig passed later does not
 * reset the form. onDelete runs only after the user confirms the dialog.
 */
@Composable
fun ServerScreen(
    guid: String,
    configType: EConfigType,
    initialConfig: ProfileItem,
    isRunning: Boolean,
    onBackClick: () -> Unit,
    onSave: (ProfileItem) -> Boolean,
    onDelete: () -> Unit
) {
    // Read here because serverFormItems is a plain LazyListScope extension, not a composable, and
    // cannot read LocalContext itself; it is passed down to the fetch button for its toasts.
    val context = LocalContext.current

    // Get resource arrays
    val securitys = stringArrayResource(R.array.securitys).toList()
    // securitys backs the method dropdown shown for VMess and ssSecuritys the one shown for
    // Shadowsocks; both dropdowns write the same method state.
    val ssSecuritys = stringArrayResource(R.array.ss_securitys).toList()
    // Options for the flow dropdown that only the VLESS layout shows.
    val flows = stringArrayResource(R.array.flows).toList()
    // Options for the network dropdown; the value picked there selects which transport rows appear
    // and which states they edit.
    val networks = stringArrayResource(R.array.networks).toList()
    // Offered as header types only while the network is the TCP type.
    val headerTypeTcp = stringArrayResource(R.array.header_type_tcp).toList()
    // In this form this list is used only for the KCP network, as its header type options.
    val headerTypeKcpAndQuic = stringArrayResource(R.array.header_type_kcp_and_quic).toList()
    // Offered while the network is gRPC; the dropdown then edits mode instead of headerType.
    val modeTypeGrpc = stringArrayResource(R.array.mode_type_grpc).toList()
    // Offered while the network is XHTTP; the dropdown then edits xhttpMode.
    val xhttpModes = stringArrayResource(R.array.xhttp_mode).toList()
    // Passed down by position: streamSecurityXs fills the stream security dropdown,
    // streamSecurityUtls the TLS fingerprint dropdown and streamSecurityAlpn the ALPN dropdown.
    val streamSecurityXs = stringArrayResource(R.array.streamsecurityxs).toList()
    val streamSecurityUtls = stringArrayResource(R.array.streamsecurity_utls).toList()
    val streamSecurityAlpn = stringArrayResource(R.array.streamsecurity_alpn).toList()
    // Options for the browser dialer dropdown, which appears only for the WS and XHTTP networks.
    val browserDialerModeValues = stringArrayResource(R.array.browser_dialer_mode_value).toList()

    // Initialize form state from config
    val remarks = rememberSaveable { mutableStateOf(initialConfig.remarks) }
    // A null server shows as empty text. Strings are saved as typed, so an untouched empty field
    // is stored as "" rather than null.
    val server = rememberSaveable { mutableStateOf(initialConfig.server ?: "") }
    // A null port shows "443", and that text is what gets saved if the user leaves it. The
    // certificate fetch also falls back to 443 when the port text does not parse.
    val serverPort = rememberSaveable { mutableStateOf(initialConfig.serverPort ?: "443") }
    // The single identity state. The form shows it under the id label for VMess and VLESS, under
    // id3 for Trojan, Shadowsocks and Hysteria2, and under id4 for SOCKS and HTTP;
    // buildProfileItem always stores it in the password slot, whatever the type.
    val password = rememberSaveable { mutableStateOf(initialConfig.password ?: "") }
    
    // Edited by two dropdowns, one for VMess and one for Shadowsocks, with different option lists.
    // Its value is saved into the method slot only for those two types.
    val method = rememberSaveable { mutableStateOf(initialConfig.method ?: "") }
    
    // VLESS fields  
    val flow = rememberSaveable { mutableStateOf(initialConfig.flow ?: "") }
    // Seeded from the same stored method as the field above, because VLESS keeps its encryption in
    // that slot. buildProfileItem writes this state there only for VLESS, so method and encryption
    // never both reach the saved profile.
    val encryption = rememberSaveable { mutableStateOf(initialConfig.method ?: "") }
    
    // SOCKS/HTTP fields
    val username = rememberSaveable { mutableStateOf(initialConfig.username ?: "") }
    
    // Wireguard fields
    val secretKey = rememberSaveable { mutableStateOf(initialConfig.secretKey ?: "") }
    // This and realityPublicKey both start from the stored publicKey. The WireGuard rows edit this
    // one and the Reality branch edits the other, and buildProfileItem picks one of them for the
    // single saved slot.
    val publicKey = rememberSaveable { mutableStateOf(initialConfig.publicKey ?: "") }
    val preSharedKey = rememberSaveable { mutableStateOf(initialConfig.preSharedKey ?: "") }
    // The reserved and local address defaults apply only when the stored value is null, as for a
    // new profile, and they are saved only when the type is WireGuard.
    val reserved = rememberSaveable { mutableStateOf(initialConfig.reserved ?: "0,0,0") }
    val localAddress = rememberSaveable { mutableStateOf(initialConfig.localAddress ?: "172.16.0.2/32") }
    // The text "1420" is saved as the Int 1420 through toIntOrNull. Text such as "14x0" or an
    // empty field is saved as null, and any type other than WireGuard always saves null here.
    val mtu = rememberSaveable { mutableStateOf(initialConfig.mtu?.toString() ?: "1420") }
    
    // Hysteria2 fields
    val obfsPassword = rememberSaveable { mutableStateOf(initialConfig.obfsPassword ?: "") }
    // The Hysteria2 states start empty when unset and are saved only for that type. For any other
    // type their slots become null, even if text was typed earlier.
    val portHopping = rememberSaveable { mutableStateOf(initialConfig.portHopping ?: "") }
    val portHoppingInterval = rememberSaveable { mutableStateOf(initialConfig.portHoppingInterval ?: "") }
    val bandwidthDown = rememberSaveable { mutableStateOf(initialConfig.bandwidthDown ?: "") }
    val bandwidthUp = rememberSaveable { mutableStateOf(initialConfig.bandwidthUp ?: "") }

    // Shared transport fields
    val network = rememberSaveable { mutableStateOf(initialConfig.network ?: NetworkType.TCP.type) }
    // A null stored network defaults to the TCP type string and a null header type to "none". The
    // network value then decides which transport rows the list shows and which of these states
    // each row edits.
    val headerType = rememberSaveable { mutableStateOf(initialConfig.headerType ?: "none") }
    val host = rememberSaveable { mutableStateOf(initialConfig.host ?: "") }
    val path = rememberSaveable { mutableStateOf(initialConfig.path ?: "") }
    // Seed appears in the path row only for KCP, and gRPC puts serviceName there and authority in
    // the host row. Otherwise host and path are edited directly.
    val seed = rememberSaveable { mutableStateOf(initialConfig.seed ?: "") }
    // No row of this form edits quicSecurity or quicKey. They are saved with the value they were
    // loaded with, except that a null becomes an empty string.
    val quicSecurity = rememberSaveable { mutableStateOf(initialConfig.quicSecurity ?: "") }
    val quicKey = rememberSaveable { mutableStateOf(initialConfig.quicKey ?: "") }
    val mode = rememberSaveable { mutableStateOf(initialConfig.mode ?: "") }
    val serviceName = rememberSaveable { mutableStateOf(initialConfig.serviceName ?: "") }
    val authority = rememberSaveable { mutableStateOf(initialConfig.authority ?: "") }
    
    // Advanced V2Ray fields
    val xhttpMode = rememberSaveable { mutableStateOf(initialConfig.xhttpMode ?: "") }
    // xhttpExtra and finalMask go through nullIfBlank when saved, unlike most neighbouring
    // strings, which are stored as typed.
    val xhttpExtra = rememberSaveable { mutableStateOf(initialConfig.xhttpExtra ?: "") }
    val finalMask = rememberSaveable { mutableStateOf(initialConfig.finalMask ?: "") }
    // KCP numbers are held as text for the text fields. An empty or non-numeric entry such as
    // "abc" is saved as null, while "1350" is saved as 1350.
    val kcpMtu = rememberSaveable { mutableStateOf(initialConfig.kcpMtu?.toString() ?: "") }
    val kcpTti = rememberSaveable { mutableStateOf(initialConfig.kcpTti?.toString() ?: "") }
    // The browser dialer mode is saved only while the network is WS or XHTTP; any other network
    // stores null for it.
    val browserDialerMode = rememberSaveable { mutableStateOf(initialConfig.browserDialerMode ?: "") }

    // TLS fields
    val security = rememberSaveable { mutableStateOf(initialConfig.security ?: "") }
    // When this is blank, the certificate fetch sends the server address as the SNI instead.
    val sni = rememberSaveable { mutableStateOf(initialConfig.sni ?: "") }
    // A null stored flag counts as false.
    val insecure = rememberSaveable { mutableStateOf(initialConfig.insecure == true) }
    val fingerPrint = rememberSaveable { mutableStateOf(initialConfig.fingerPrint ?: "") }
    val alpn = rememberSaveable { mutableStateOf(initialConfig.alpn ?: "") }
    val cipherSuites = rememberSaveable { mutableStateOf(initialConfig.cipherSuites ?: "") }
    // This value is saved into the public key slot only when security is exactly "reality" and the
    // type is not WireGuard.
    val realityPublicKey = rememberSaveable { mutableStateOf(initialConfig.publicKey ?: "") }
    // The Reality rows show shortId, spiderX and mldsa65Verify, but buildProfileItem saves them
    // for every type and every security value.
    val shortId = rememberSaveable { mutableStateOf(initialConfig.shortId ?: "") }
    val spiderX = rememberSaveable { mutableStateOf(initialConfig.spiderX ?: "") }
    val mldsa65Verify = rememberSaveable { mutableStateOf(initialConfig.mldsa65Verify ?: "") }
    val echConfigList = rememberSaveable { mutableStateOf(initialConfig.echConfigList ?: "") }
    val verifyPeerCertByName = rememberSaveable { mutableStateOf(initialConfig.verifyPeerCertByName ?: "") }
    val pinnedCA256 = rememberSaveable { mutableStateOf(initialConfig.pinnedCA256 ?: "") }

    // Config type specific flags
    val isVmess = configType == EConfigType.VMESS
    // Each flag tests a different enum value, so at most one is true. They are passed down under
    // other names: in serverFormItems isVmess becomes showIdFlow, isTrojan showPassword,
    // isShadowsocks showPasswordFlow, isHysteria2 showHysteria, isVless showIdEncryption and
    // isSocksOrHttp showUserPassword.
    val isVless = configType == EConfigType.VLESS
    val isShadowsocks = configType == EConfigType.SHADOWSOCKS
    val isSocksOrHttp = configType == EConfigType.SOCKS || configType == EConfigType.HTTP
    val isTrojan = configType == EConfigType.TROJAN
    val isWireguard = configType == EConfigType.WIREGUARD
    val isHysteria2 = configType == EConfigType.HYSTERIA2

    // Saved so that an open delete dialog stays open after recreation. The top-bar delete button
    // sets it, and both dialog actions clear it.
    val deleteDialogShown = rememberSaveable { mutableStateOf(false) }

    // Also saved, so a certificate fetch that is under way still disables its button after recreation.
    val isFetchingCert = rememberSaveable { mutableStateOf(false) }

    // Tied to this composition, so the certificate fetch launched in it is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Shared by the LazyColumn and its scrollbar modifier, so the bar tracks the list position.
    val listState = rememberLazyListState()
    // Zero insets stop Scaffold from padding the content for system bars itself. The list body
    // applies the navigation bar inset and the IME padding on its own.
    val insets = WindowInsets(0, 0, 0, 0)

    // Both Scaffold slots receive the field states by position, and the two helpers declare them
    // in different orders. Each argument list therefore has to follow its own callee's parameter
    // list, because a swapped pair of MutableState<String> still compiles.
    Scaffold(
        topBar = {
            screenContent(
                configType,
                onBackClick,
                guid,
                isRunning,
                deleteDialogShown,
                onSave,
                remarks,
                server,
                serverPort,
                password,
                isVmess,
                isShadowsocks,
                method,
                isVless,
                encryption,
                flow,
                isSocksOrHttp,
                username,
                isWireguard,
                secretKey,
                publicKey,
                security,
                realityPublicKey,
                preSharedKey,
                reserved,
                localAddress,
                mtu,
                isHysteria2,
                obfsPassword,
                portHopping,
                portHoppingInterval,
                bandwidthDown,
                bandwidthUp,
                network,
                headerType,
                host,
                path,
                seed,
                quicSecurity,
                quicKey,
                mode,
                serviceName,
                authority,
                xhttpMode,
                xhttpExtra,
                finalMask,
                kcpMtu,
                kcpTti,
                browserDialerMode,
                sni,
                insecure,
                fingerPrint,
                alpn,
                cipherSuites,
                shortId,
                spiderX,
                mldsa65Verify,
                echConfigList,
                verifyPeerCertByName,
                pinnedCA256,
                initialConfig
            )
        },
        contentWindowInsets = insets
    ) { paddingValues ->
        scaffoldContent(
            listState,
            remarks,
            server,
            configType,
            serverPort,
            isVmess,
            isTrojan,
            isShadowsocks,
            isHysteria2,
            password,
            isVless,
            encryption,
            flow,
            flows,
            isSocksOrHttp,
            username,
            method,
            securitys,
            ssSecuritys,
            isWireguard,
            secretKey,
            publicKey,
            preSharedKey,
            reserved,
            localAddress,
            mtu,
            obfsPassword,
            portHopping,
            portHoppingInterval,
            bandwidthDown,
            bandwidthUp,
            network,
            networks,
            headerTypeTcp,
            headerTypeKcpAndQuic,
            modeTypeGrpc,
            xhttpModes,
            headerType,
            host,
            path,
            xhttpExtra,
            kcpMtu,
            kcpTti,
            finalMask,
            browserDialerMode,
            browserDialerModeValues,
            security,
            streamSecurityXs,
            sni,
            fingerPrint,
            streamSecurityUtls,
            insecure,
            alpn,
            streamSecurityAlpn,
            cipherSuites,
            echConfigList,
            verifyPeerCertByName,
            pinnedCA256,
            isFetchingCert,
            context,
            realityPublicKey,
            seed,
            quicSecurity,
            quicKey,
            mode,
            serviceName,
            authority,
            xhttpMode,
            shortId,
            spiderX,
            mldsa65Verify,
            initialConfig,
            scope,
            paddingValues
        )
    }

    // Delete confirmation dialog
    if (isDeleteDialogShown(deleteDialogShown)) {
        // The confirm action clears the flag and then calls onDelete; the dismiss action only
        // clears the flag.
        DeleteConfirmDialog(
            stringResource(R.string.confirm_delete_profile),
            { confirmDelete(onDelete, deleteDialogShown) },
            { setDeleteDialogShown(deleteDialogShown, false) }
        )
    }
}

/**
 * Every readStateN helper returns state.value and does nothing else. buildProfileItem reads each
 * form field through them, so the value it gets is the text at the moment of the call, which is
 * the click for both the save and the fetch buttons.
 */
private fun readState1(state: MutableState<String>): String {
    return state.value
}

private fun readState4(state: MutableState<String>): String {
    return state.value
}

private fun readState7(state: MutableState<String>): String {
    return state.value
}

private fun readState10(state: MutableState<String>): String {
    return state.value
}

private fun readState13(state: MutableState<String>): String {
    return state.value
}

private fun readState16(state: MutableState<String>): String {
    return state.value
}

private fun readState19(state: MutableState<String>): String {
    return state.value
}

private fun readState22(state: MutableState<String>): String {
    return state.value
}

private fun readState25(state: MutableState<String>): String {
    return state.value
}

private fun readState28(state: MutableState<String>): String {
    return state.value
}

private fun readState31(state: MutableState<String>): String {
    return state.value
}

private fun readState34(state: MutableState<String>): String {
    return state.value
}

private fun readState37(state: MutableState<String>): String {
    return state.value
}

private fun readState40(state: MutableState<String>): String {
    return state.value
}

private fun readState43(state: MutableState<String>): String {
    return state.value
}

private fun readState46(state: MutableState<String>): String {
    return state.value
}

private fun readState49(state: MutableState<String>): String {
    return state.value
}

private fun readState52(state: MutableState<String>): String {
    return state.value
}

private fun readState55(state: MutableState<String>): String {
    return state.value
}

private fun readState58(state: MutableState<String>): String {
    return state.value
}

private fun readState61(state: MutableState<String>): String {
    return state.value
}

private fun readState64(state: MutableState<String>): String {
    return state.value
}

private fun readState67(state: MutableState<String>): String {
    return state.value
}

private fun readState70(state: MutableState<String>): String {
    return state.value
}

private fun readState73(state: MutableState<String>): String {
    return state.value
}

private fun readState76(state: MutableState<String>): String {
    return state.value
}

private fun readState79(state: MutableState<String>): String {
    return state.value
}

private fun readState82(state: MutableState<String>): String {
    return state.value
}

private fun readState85(state: MutableState<String>): String {
    return state.value
}

private fun readState88(state: MutableState<String>): String {
    return state.value
}

private fun readState91(state: MutableState<String>): String {
    return state.value
}

private fun readState94(state: MutableState<String>): String {
    return state.value
}

private fun readState97(state: MutableState<String>): String {
    return state.value
}

private fun readState100(state: MutableState<String>): String {
    return state.value
}

private fun readState103(state: MutableState<String>): String {
    return state.value
}

private fun readState106(state: MutableState<String>): String {
    return state.value
}

private fun readState109(state: MutableState<String>): String {
    return state.value
}

/**
 * Supplies the only Boolean field taken from the screen, passed in as insecure.
 */
private fun readFlag112(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag113(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readState115(state: MutableState<String>): String {
    return state.value
}

private fun readState118(state: MutableState<String>): String {
    return state.value
}

private fun readState121(state: MutableState<String>): String {
    return state.value
}

private fun readState124(state: MutableState<String>): String {
    return state.value
}

private fun readState127(state: MutableState<String>): String {
    return state.value
}

private fun readState130(state: MutableState<String>): String {
    return state.value
}

private fun readState133(state: MutableState<String>): String {
    return state.value
}

private fun readState136(state: MutableState<String>): String {
    return state.value
}

private fun readState139(state: MutableState<String>): String {
    return state.value
}

private fun readState142(state: MutableState<String>): String {
    return state.value
}

private fun isDeleteDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDeleteDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag148(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Copies the item with the screen's values, passed in the item's constructor order;
// fields the screen does not edit keep the item's own values.
private fun buildProfileItem(
    isVmess: Boolean,
    isShadowsocks: Boolean,
    isVless: Boolean,
    isSocksOrHttp: Boolean,
    isWireguard: Boolean,
    isHysteria2: Boolean,
    item: ProfileItem,
    remarks: MutableState<String>,
    server: MutableState<String>,
    serverPort: MutableState<String>,
    password: MutableState<String>,
    method: MutableState<String>,
    encryption: MutableState<String>,
    flow: MutableState<String>,
    username: MutableState<String>,
    secretKey: MutableState<String>,
    publicKey: MutableState<String>,
    security: MutableState<String>,
    realityPublicKey: MutableState<String>,
    preSharedKey: MutableState<String>,
    reserved: MutableState<String>,
    localAddress: MutableState<String>,
    mtu: MutableState<String>,
    obfsPassword: MutableState<String>,
    portHopping: MutableState<String>,
    portHoppingInterval: MutableState<String>,
    bandwidthDown: MutableState<String>,
    bandwidthUp: MutableState<String>,
    network: MutableState<String>,
    headerType: MutableState<String>,
    host: MutableState<String>,
    path: MutableState<String>,
    seed: MutableState<String>,
    quicSecurity: MutableState<String>,
    quicKey: MutableState<String>,
    mode: MutableState<String>,
    serviceName: MutableState<String>,
    authority: MutableState<String>,
    xhttpMode: MutableState<String>,
    xhttpExtra: MutableState<String>,
    finalMask: MutableState<String>,
    kcpMtu: MutableState<String>,
    kcpTti: MutableState<String>,
    browserDialerMode: MutableState<String>,
    sni: MutableState<String>,
    insecure: MutableState<Boolean>,
    fingerPrint: MutableState<String>,
    alpn: MutableState<String>,
    cipherSuites: MutableState<String>,
    shortId: MutableState<String>,
    spiderX: MutableState<String>,
    mldsa65Verify: MutableState<String>,
    echConfigList: MutableState<String>,
    verifyPeerCertByName: MutableState<String>,
    pinnedCA256: MutableState<String>
): ProfileItem {
    // Arguments are positional, so the nth argument fills the constructor's nth property, and
    // componentN() returns that same property unchanged; there are 98 in all. Type-specific slots
    // become null for other types, so a Trojan profile saves a null method, flow, username,
    // WireGuard keys and Hysteria2 fields. The method slot takes method for VMess and Shadowsocks,
    // encryption for VLESS and null otherwise. Numbers go through toIntOrNull: "1350" saves 1350,
    // while "" or "13a" saves null. Other strings, empty ones included, are stored as typed.
    return item.copy(
            item.component1(),
            item.component2(),
            item.component3(),
            item.component4(),
            readState1(remarks),
            item.component6(),
            readState4(server),
            readState7(serverPort),
            readState10(password),
            if (isVmess || isShadowsocks) readState13(method) else if (isVless) readState19(encryption) else null,
            if (isVless) readState16(flow) else null,
            if (isSocksOrHttp) readState22(username) else null,
            readState58(network),
            readState61(headerType),
            readState64(host),
            readState67(path),
            readState70(seed),
            readState97(kcpMtu).toIntOrNull(),
            readState100(kcpTti).toIntOrNull(),
            readState73(quicSecurity),
            readState76(quicKey),
            readState79(mode),
            readState82(serviceName),
            readState85(authority),
            readState88(xhttpMode),
            readState91(xhttpExtra).nullIfBlank(),
            readState94(finalMask).nullIfBlank(),
            readState106(security),
            readState109(sni),
            readState118(alpn),
            readState115(fingerPrint),
            readState121(cipherSuites),
            readFlag112(insecure),
            readState136(echConfigList),
            readState139(verifyPeerCertByName),
            readState142(pinnedCA256),
            if (isWireguard) readState28(publicKey) else if (readState106(security) == "reality") readState124(realityPublicKey) else null,
            readState127(shortId),
            readState130(spiderX),
            readState133(mldsa65Verify),
            if (isWireguard) readState25(secretKey) else null,
            if (isWireguard) readState31(preSharedKey) else null,
            if (isWireguard) readState37(localAddress) else null,
            if (isWireguard) readState34(reserved) else null,
            if (isWireguard) readState40(mtu).toIntOrNull() else null,
            item.component46(),
            item.component47(),
            item.component48(),
            item.component49(),
            item.component50(),
            item.component51(),
            item.component52(),
            item.component53(),
            item.component54(),
            if (isHysteria2) readState43(obfsPassword) else null,
            if (isHysteria2) readState46(portHopping) else null,
            if (isHysteria2) readState49(portHoppingInterval) else null,
            item.component58(),
            item.component59(),
            item.component60(),
            item.component61(),
            item.component62(),
            item.component63(),
            item.component64(),
            item.component65(),
            item.component66(),
            item.component67(),
            item.component68(),
            item.component69(),
            item.component70(),
            item.component71(),
            item.component72(),
            item.component73(),
            item.component74(),
            item.component75(),
            item.component76(),
            item.component77(),
            item.component78(),
            item.component79(),
            item.component80(),
            item.component81(),
            item.component82(),
            item.component83(),
            item.component84(),
            item.component85(),
            item.component86(),
            item.component87(),
            item.component88(),
            item.component89(),
            if (isHysteria2) readState52(bandwidthDown) else null,
            if (isHysteria2) readState55(bandwidthUp) else null,
            item.component92(),
            item.component93(),
            item.component94(),
            item.component95(),
            item.component96(),
            item.component97(),
            if (listOf(NetworkType.WS.type, NetworkType.XHTTP.type).contains(readState58(network))) {
                // Only reached when network holds the WS or XHTTP type string. This is the same
                // value passed as the thirteenth argument, read again here.
                readState103(browserDialerMode).nullIfBlank()
            } else {
                // Any other network type stores null, so text left in browserDialerMode is dropped
                // when the type is not WS or XHTTP.
                null
            }
    )
}

// Top bar of the server screen: the delete button of a stored profile and the save button.
@Composable
private fun screenContent(
    configType: EConfigType, onBackClick: () -> Unit,
    guid: String, isRunning: Boolean, deleteDialogShown: MutableState<Boolean>,
    onSave: (ProfileItem) -> Boolean,
    remarks: MutableState<String>, server: MutableState<String>,
    serverPort: MutableState<String>, password: MutableState<String>,
    isVmess: Boolean, isShadowsocks: Boolean,
    method: MutableState<String>,
    isVless: Boolean,
    encryption: MutableState<String>, flow: MutableState<String>,
    isSocksOrHttp: Boolean,
    username: MutableState<String>,
    isWireguard: Boolean,
    secretKey: MutableState<String>, publicKey: MutableState<String>,
    security: MutableState<String>, realityPublicKey: MutableState<String>,
    preSharedKey: MutableState<String>, reserved: MutableState<String>,
    localAddress: MutableState<String>, mtu: MutableState<String>,
    isHysteria2: Boolean,
    obfsPassword: MutableState<String>,
    portHopping: MutableState<String>,
    portHoppingInterval: MutableState<String>,
    bandwidthDown: MutableState<String>,
    bandwidthUp: MutableState<String>,
    network: MutableState<String>,
    headerType: MutableState<String>,
    host: MutableState<String>,
    path: MutableState<String>,
    seed: MutableState<String>,
    quicSecurity: MutableState<String>,
    quicKey: MutableState<String>,
    mode: MutableState<String>,
    serviceName: MutableState<String>,
    authority: MutableState<String>,
    xhttpMode: MutableState<String>,
    xhttpExtra: MutableState<String>,
    finalMask: MutableState<String>,
    kcpMtu: MutableState<String>,
    kcpTti: MutableState<String>,
    browserDialerMode: MutableState<String>,
    sni: MutableState<String>,
    insecure: MutableState<Boolean>,
    fingerPrint: MutableState<String>,
    alpn: MutableState<String>,
    cipherSuites: MutableState<String>,
    shortId: MutableState<String>,
    spiderX: MutableState<String>,
    mldsa65Verify: MutableState<String>,
    echConfigList: MutableState<String>,
    verifyPeerCertByName: MutableState<String>,
    pinnedCA256: MutableState<String>,
    item: ProfileItem,
) {
    // The delete button appears only for a stored profile (non-empty guid) while the service is not
    // running, and it is re-checked on every recomposition. Its click handler is remembered with
    // deleteDialogShown as the key, so the same lambda is reused across recompositions. The handler
    // only sets the flag to true. The title is the enum's toString() of the config type.
    AppTopBar(
        title = configType.toString(),
        onBackClick = onBackClick,
        actions = {
            if (guid.isNotEmpty() && !isRunning)
                IconButton(onClick = remember(deleteDialogShown) {
                    { deleteDialogShown.value = true }
                }, content = `ComposableSingletons$ServerActivityKt`.deleteIcon)

            // Builds the edited profile from the form fields and hands it to the save callback.
            IconButton(
                onClick = remember(
                    onSave,
                    remarks,
                    server,
                    serverPort,
                    password,
                    isVmess,
                    isShadowsocks,
                    method,
                    isVless,
                    encryption,
                    flow,
                    isSocksOrHttp,
                    username,
                    isWireguard,
                    secretKey,
                    publicKey,
                    security,
                    realityPublicKey,
                    preSharedKey,
                    reserved,
                    localAddress,
                    mtu,
                    isHysteria2,
                    obfsPassword,
                    portHopping,
                    portHoppingInterval,
                    bandwidthDown,
                    bandwidthUp,
                    network,
                    headerType,
                    host,
                    path,
                    seed,
                    quicSecurity,
                    quicKey,
                    mode,
                    serviceName,
                    authority,
                    xhttpMode,
                    xhttpExtra,
                    finalMask,
                    kcpMtu,
                    kcpTti,
                    browserDialerMode,
                    sni,
                    insecure,
                    fingerPrint,
                    alpn,
                    cipherSuites,
                    shortId,
                    spiderX,
                    mldsa65Verify,
                    echConfigList,
                    verifyPeerCertByName,
                    pinnedCA256,
                    item
                ) {
                    {
                        // The remember keys are the same MutableState objects on every
                        // recomposition, so the lambda is kept across them. It still saves the
                        // current text, because buildProfileItem reads each .value only when the
                        // button is clicked. A new onSave or item instance produces a fresh
                        // lambda.
                        onSave(
                            buildProfileItem(
                                isVmess,
                                isShadowsocks,
                                isVless,
                                isSocksOrHttp,
                                isWireguard,
                                isHysteria2,
                                item,
                                remarks,
                                server,
                                serverPort,
                                password,
                                method,
                                encryption,
                                flow,
                                username,
                                secretKey,
                                publicKey,
                                security,
                                realityPublicKey,
                                preSharedKey,
                                reserved,
                                localAddress,
                                mtu,
                                obfsPassword,
                                portHopping,
                                portHoppingInterval,
                                bandwidthDown,
                                bandwidthUp,
                                network,
                                headerType,
                                host,
                                path,
                                seed,
                                quicSecurity,
                                quicKey,
                                mode,
                                serviceName,
                                authority,
                                xhttpMode,
                                xhttpExtra,
                                finalMask,
                                kcpMtu,
                                kcpTti,
                                browserDialerMode,
                                sni,
                                insecure,
                                fingerPrint,
                                alpn,
                                cipherSuites,
                                shortId,
                                spiderX,
                                mldsa65Verify,
                                echConfigList,
                                verifyPeerCertByName,
                                pinnedCA256
                            )
                        )
                    }
                },
                content = `ComposableSingletons$ServerActivityKt`.saveIcon
            )
        },
    )
}

// Scrollable body of the server screen holding the profile settings list.
@Composable
private fun scaffoldContent(
    confListState: LazyListState,
    remarks: MutableState<String>, server: MutableState<String>,
    configType: EConfigType, serverPort: MutableState<String>,
    isVmess: Boolean, isTrojan: Boolean, isShadowsocks: Boolean, isHysteria2: Boolean,
    password: MutableState<String>,
    isVless: Boolean,
    encryption: MutableState<String>, flow: MutableState<String>,
    flows: List<String>,
    isSocksOrHttp: Boolean,
    username: MutableState<String>, method: MutableState<String>,
    securitys: List<String>, ssSecuritys: List<String>,
    isWireguard: Boolean,
    secretKey: MutableState<String>, publicKey: MutableState<String>,
    preSharedKey: MutableState<String>, reserved: MutableState<String>,
    localAddress: MutableState<String>, mtu: MutableState<String>,
    obfsPassword: MutableState<String>,
    portHopping: MutableState<String>, portHoppingInterval: MutableState<String>,
    bandwidthDown: MutableState<String>, bandwidthUp: MutableState<String>,
    network: MutableState<String>,
    networks: List<String>,
    headerTypeTcp: List<String>, headerTypeKcpAndQuic: List<String>,
    modeTypeGrpc: List<String>, xhttpModes: List<String>,
    headerType: MutableState<String>, host: MutableState<String>,
    path: MutableState<String>, xhttpExtra: MutableState<String>,
    kcpMtu: MutableState<String>, kcpTti: MutableState<String>,
    finalMask: MutableState<String>,
    browserDialerMode: MutableState<String>,
    browserDialerModeValues: List<String>,
    security: MutableState<String>,
    streamSecurityXs: List<String>,
    sni: MutableState<String>, fingerPrint: MutableState<String>,
    streamSecurityUtls: List<String>,
    insecure: MutableState<Boolean>,
    alpn: MutableState<String>,
    streamSecurityAlpn: List<String>,
    cipherSuites: MutableState<String>, echConfigList: MutableState<String>,
    verifyPeerCertByName: MutableState<String>, pinnedCA256: MutableState<String>,
    isFetchingCert: MutableState<Boolean>,
    context: Context,
    realityPublicKey: MutableState<String>,
    seed: MutableState<String>,
    quicSecurity: MutableState<String>, quicKey: MutableState<String>,
    mode: MutableState<String>,
    serviceName: MutableState<String>,
    authority: MutableState<String>,
    xhttpMode: MutableState<String>,
    shortId: MutableState<String>, spiderX: MutableState<String>,
    mldsa65Verify: MutableState<String>,
    item: ProfileItem,
    scope: CoroutineScope,
    innerPadding: PaddingValues,
) {
    // padding applies the Scaffold's inner padding, which here is the top bar height, and
    // consumeWindowInsets marks it as used, so the later imePadding adds only the part of the
    // keyboard height beyond it. The bottom content padding is 36.dp plus the navigation bar
    // inset; with a 48 dp bar that is 84 dp, which lets the last row scroll clear of the bar.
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
        // serverFormItems runs on `this`, the LazyListScope receiver of LazyColumn's content
        // lambda, so it adds its items to this list. The arguments are positional and include
        // many parameters of the same type, such as MutableState<String>, MutableState<Boolean>
        // and List<String>. Their order must match that function's parameters exactly, because a
        // swapped pair still compiles and binds one setting's state to another's field.
        serverFormItems(
            configType,
            isVmess,
            isTrojan,
            isShadowsocks,
            isHysteria2,
            isVless,
            isSocksOrHttp,
            isWireguard,
            headerTypeTcp,
            headerTypeKcpAndQuic,
            modeTypeGrpc,
            xhttpModes,
            remarks,
            server,
            serverPort,
            password,
            encryption,
            flows,
            flow,
            username,
            securitys,
            method,
            ssSecuritys,
            secretKey,
            publicKey,
            preSharedKey,
            reserved,
            localAddress,
            mtu,
            obfsPassword,
            portHopping,
            portHoppingInterval,
            bandwidthDown,
            bandwidthUp,
            networks,
            network,
            headerType,
            host,
            path,
            xhttpExtra,
            kcpMtu,
            kcpTti,
            finalMask,
            browserDialerModeValues,
            browserDialerMode,
            streamSecurityXs,
            security,
            sni,
            streamSecurityAlpn,
            alpn,
            insecure,
            streamSecurityUtls,
            fingerPrint,
            cipherSuites,
            echConfigList,
            verifyPeerCertByName,
            pinnedCA256,
            context,
            realityPublicKey,
            seed,
            quicSecurity,
            quicKey,
            mode,
            serviceName,
            authority,
            xhttpMode,
            shortId,
            spiderX,
            mldsa65Verify,
            item,
            scope,
            isFetchingCert,
        )
    }
}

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
    flowItems: List<String>,
    flow: MutableState<String>,
    username: MutableState<String>,
    securityItems: List<String>,
    method: MutableState<String>,
    ssSecurityItems: List<String>,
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
    headerType: MutableState<String>,
    host: MutableState<String>,
    path: MutableState<String>,
    xhttpExtra: MutableState<String>,
    kcpMtu: MutableState<String>,
    kcpTti: MutableState<String>,
    finalMask: MutableState<String>,
    browserDialerModes: List<String>,
    browserDialerMode: MutableState<String>,
    streamSecurity: List<String>,
    security: MutableState<String>,
    tlsServerName: MutableState<String>,
    alpnList: List<String>,
    alpn: MutableState<String>,
    allowInsecure: MutableState<Boolean>,
    fingerprintList: List<String>,
    fingerprint: MutableState<String>,
    cipherSuites: MutableState<String>,
    echConfigList: MutableState<String>,
    verifyPeerCertByName: MutableState<String>,
    pinnedCA256: MutableState<String>,
    context: Context,
    realityPublicKey: MutableState<String>,
    seed: MutableState<String>,
    quicSecurity: MutableState<String>,
    quicKey: MutableState<String>,
    mode: MutableState<String>,
    serviceName: MutableState<String>,
    authority: MutableState<String>,
    xhttpMode: MutableState<String>,
    shortId: MutableState<String>,
    spiderX: MutableState<String>,
    mldsa65Verify: MutableState<String>,
    profile: ProfileItem,
    scope: CoroutineScope,
    isFetchingCert: MutableState<Boolean>
) {
    // Items are added in call order, which is the on-screen order. None of them has a key, so the
    // list identifies rows by position, and a conditional row that appears or disappears shifts
    // the positions of every row below it.
    item {
        FormTextField(
            label = stringResource(R.string.server_lab_remarks),
            value = remarks.value,
            onValueChange = { remarks.value = it }
        )
    }
    // The fetch button refuses to run while this text is blank, and it connects to this address as
    // typed.
    item {
        FormTextField(
            label = stringResource(R.string.server_lab_address),
            value = address.value,
            onValueChange = { address.value = it }
        )
    }
    // configType is tested directly here, not through showHysteria, although ServerScreen sets
    // both from the same Hysteria2 check. The hidden port keeps its value ("443" for a new
    // profile) and is saved as is, and the fetch button skips its port check for this type.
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
    // With the wiring from ServerScreen, the first four flags are VMess, Trojan, Shadowsocks and
    // Hysteria2, so this branch covers every other type. VLESS takes the first inner branch and
    // SOCKS or HTTP the second. WireGuard matches neither, so it gets no identity row and relies
    // on its key rows further down.
    if (!showIdFlow && !showPassword && !showPasswordFlow && !showHysteria) {
        // The VLESS layout has three rows: the id, the encryption text that is saved into the
        // method slot, and a dropdown for flow.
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
            // This dropdown edits flow with the flows list as its options. buildProfileItem keeps
            // the value only for VLESS and saves null for every other type.
            item {
                FormDropdownField(
                    label = stringResource(R.string.server_lab_encryption_option),
                    value = flow.value,
                    options = flowItems,
                    onValueChange = { flow.value = it }
                )
            }
        } else if (showUserPassword) {
            // The user/password layout writes the same identity state as every other branch, only
            // under the id4 label, with username as the extra field.
            item {
                // The username row comes first in this layout. Its value is saved only for SOCKS
                // and HTTP; every other type stores null.
                FormTextField(
                    label = stringResource(R.string.server_lab_security4),
                    value = username.value,
                    onValueChange = { username.value = it }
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
        item {
            // Example: VMess sets only showIdFlow, so the test is true and the row shows the id
            // label. Trojan, Shadowsocks and Hysteria2 each set one of the other three flags, so
            // they get the id3 label instead.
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

    // Both method dropdowns write the one method state. If showIdFlow and showPasswordFlow were both
    // set, two dropdowns would edit the same value.
    if (showIdFlow) {
        // The VMess method dropdown offers the securitys list and writes method, which
        // buildProfileItem saves for VMess.
        item {
            FormDropdownField(
                label = stringResource(R.string.server_lab_flow),
                value = method.value,
                options = securityItems,
                onValueChange = { method.value = it }
            )
        }
    }

    // The list here is ssSecurityItems, so a method value picked under the id-flow list may not
    // appear among these items.
    if (showPasswordFlow) {
        item {
            FormDropdownField(
                label = stringResource(R.string.server_lab_flow),
                value = method.value,
                options = ssSecurityItems,
                onValueChange = { method.value = it }
            )
        }
    }
    // These six rows appear only for WireGuard and feed the slots that buildProfileItem fills only
    // for that type. localMtu is the screen's mtu state, whose text is saved as an Int or as null.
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
    // The Hysteria2 rows are free text with no parsing, so port hopping, its interval and both
    // bandwidths are saved exactly as typed.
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
    // Picking a network rewrites network.value, which the code below reads while building the
    // list. That read makes the list content run again, so the transport rows switch to the new
    // type right away.
    item {
        FormDropdownField(
            label = stringResource(R.string.server_lab_network),
            value = network.value,
            options = netItems,
            onValueChange = { network.value = it }
        )
    }
    // Example: for the WS type the else branch yields the single entry "---", so no mode row
    // appears. For KCP the KCP-and-QUIC header list is offered instead.
    val optionItems = when (network.value) {
        NetworkType.TCP.type -> netTcpHeaderType
        NetworkType.KCP.type -> netKcpHeaderType
        NetworkType.GRPC.type -> grpcModeItems
        NetworkType.XHTTP.type -> xhttpModeItems
        else -> listOf("---")
    }
    // gRPC keeps its mode, authority and service name, XHTTP its mode and KCP its seed in the fields
    // that the core config and share links read (mode, authority, serviceName, xhttpMode and seed);
    // the others use the header type, host and path.
    val grpc = network.value == NetworkType.GRPC.type
    // Example: for gRPC the mode row edits mode, for XHTTP it edits xhttpMode, and for TCP or KCP
    // it edits headerType. The saved profile therefore keeps a header type and a gRPC mode
    // separately.
    val modeState = if (grpc) mode else if (network.value == NetworkType.XHTTP.type) xhttpMode else headerType
    // Example: for gRPC the path row edits serviceName, for KCP it edits seed, and for any other
    // network it edits path.
    val pathState = if (grpc) serviceName else if (network.value == NetworkType.KCP.type) seed else path
    // A mode list with one entry is hidden too. The header type keeps its last value when the network
    // changes, even if that value is not in the new list.
    if (optionItems.size > 1) {
        // labModeField also gets the network state, because the row's label depends on it.
        item { labModeField(optionItems, modeState, network) }
    }
    // The host and path fields are shown for every network, whatever the dropdown holds.
    item { labRequestHostField(if (grpc) authority else host, network) }
    // labPathField labels this row by network, while the state it edits was already chosen in
    // pathState above.
    item { labPathField(pathState, network) }
    // The XHTTP extra row appears only for that network, but text left in it is still saved
    // (through nullIfBlank) after the network changes.
    if (network.value == NetworkType.XHTTP.type) {
        item {
            FormTextField(
                label = stringResource(R.string.server_lab_xhttp_extra),
                value = xhttpExtra.value,
                onValueChange = { xhttpExtra.value = it }
            )
        }
    }
    // The KCP MTU and TTI rows use a number keyboard, which limits the keys offered but does not
    // stop text that toIntOrNull later rejects.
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
    // The final mask row is shown for every network and every config type.
    item {
        FormTextField(
            label = stringResource(R.string.server_lab_final_mask),
            value = finalMask.value,
            onValueChange = { finalMask.value = it }
        )
    }
    // This condition is the same one buildProfileItem uses, so a browser dialer value is saved
    // only while its row is visible.
    if (network.value == NetworkType.WS.type || network.value == NetworkType.XHTTP.type) {
        item {
            FormDropdownField(
                label = stringResource(R.string.server_lab_transport_security),
                value = browserDialerMode.value,
                options = browserDialerModes,
                onValueChange = { browserDialerMode.value = it }
            )
        }
    }
    // The chosen value drives the three-way split below: blank, exactly "tls", or exactly
    // "reality".
    item {
        FormDropdownField(
            label = stringResource(R.string.server_lab_stream_security),
            value = security.value,
            options = streamSecurity,
            onValueChange = { security.value = it }
        )
    }
    // A blank security, such as "", hides every TLS and Reality row. Their states still keep their
    // text, and buildProfileItem still saves sni, alpn and the TLS fields; only the public key
    // slot depends on security.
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
                label = stringResource(R.string.server_lab_alpn),
                value = alpn.value,
                options = alpnList,
                onValueChange = { alpn.value = it }
            )
        }
        // The comparison is exact and case-sensitive, so only the string "tls" opens the TLS rows
        // and the fetch button.
        if (security.value == "tls") {
            item {
                SettingsSwitchItem(
                    title = stringResource(R.string.server_lab_allow_insecure),
                    checked = allowInsecure.value,
                    onCheckedChange = { allowInsecure.value = it }
                )
            }
            // The fingerprint dropdown lives only in the TLS branch, so Reality profiles keep
            // whatever fingerprint was stored or last picked.
            item {
                FormDropdownField(
                    label = stringResource(R.string.server_lab_fingerprint),
                    value = fingerprint.value,
                    options = fingerprintList,
                    onValueChange = { fingerprint.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_cipher_suites),
                    value = cipherSuites.value,
                    onValueChange = { cipherSuites.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_ech_config_list),
                    value = echConfigList.value,
                    onValueChange = { echConfigList.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_verify_peer_cert_by_name),
                    value = verifyPeerCertByName.value,
                    onValueChange = { verifyPeerCertByName.value = it }
                )
            }
            // The fetch button below writes its hex digest into this state, replacing whatever
            // text was typed here.
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_pinned_ca256),
                    value = pinnedCA256.value,
                    onValueChange = { pinnedCA256.value = it }
                )
            }
            // Works on the whole form, so it gets every field of it.
            item {
                // Arguments are positional, so this order has to follow FetchCertificateItem's
                // parameter order. shortId to mldsa65Verify sit between cipherSuites and echConfigList,
                // and realityPublicKey and the QUIC transport options are passed although this
                // form shows no fields for them.
                FetchCertificateItem(
                    address, context, configType, port, remarks, identity, showIdFlow, showPasswordFlow, method,
                    showIdEncryption, encryption, flow, showUserPassword, username, showWireguard,
                    secretKey, publicKey, security, realityPublicKey, presharedKey, reserved, localAddress,
                    localMtu, showHysteria, obfsPassword, portHop, portHopInterval, bandwidthDown, bandwidthUp,
                    network, headerType, host, path, seed, quicSecurity,
                    quicKey, mode, serviceName, authority, xhttpMode,
                    xhttpExtra, finalMask, kcpMtu, kcpTti, browserDialerMode, tlsServerName, allowInsecure, alpn,
                    fingerprint, cipherSuites, shortId, spiderX, mldsa65Verify, echConfigList, verifyPeerCertByName,
                    pinnedCA256, profile, scope, isFetchingCert
                )
            }
        } else if (security.value == "reality") {
            // This row edits realityPublicKey, which is saved into the public key slot only while
            // security stays "reality".
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_public_key),
                    value = realityPublicKey.value,
                    onValueChange = { realityPublicKey.value = it }
                )
            }
            // shortId to mldsa65Verify belong to Reality here, while cipherSuites to pinnedCA256 are
            // the TLS-only fields above.
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_short_id),
                    value = shortId.value,
                    onValueChange = { shortId.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_spider_x),
                    value = spiderX.value,
                    onValueChange = { spiderX.value = it }
                )
            }
            item {
                FormTextField(
                    label = stringResource(R.string.server_lab_mldsa65_verify),
                    value = mldsa65Verify.value,
                    onValueChange = { mldsa65Verify.value = it }
                )
            }
        }
    }
}

// Item content of the ServerScreen lazy list: the dropdown and text fields
// for the lab settings.
@Composable
private fun LazyItemScope.labFlowField(
    options: List<String>,
    state: MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_flow),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labSecurityField(
        options: List<String>,
        state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_security),
        value = state.value,
        options = options,
        onValueChange = { state.value = it },
    )
}

@Composable
private fun LazyItemScope.labSecurityRepeatField(
        options: List<String>,
        state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_security),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labNetworkField(
    options: List<String>,
    state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_network),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

// The label depends on the selected network type.
@Composable
private fun LazyItemScope.labModeField(
    options: List<String>,
    state:MutableState<String>,
    networkState:MutableState<String>
) {
    // Only the label follows the network. The state it edits was already chosen by
    // serverFormItems: mode for gRPC, xhttpMode for XHTTP and headerType otherwise.
    val modeLabel = when (networkState.value) {
        NetworkType.GRPC.type -> R.string.server_lab_mode_type
        NetworkType.XHTTP.type -> R.string.server_lab_xhttp_mode
        else -> R.string.server_lab_head_type
    }

    FormDropdownField(
        label = stringResource(modeLabel),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labRequestHostField(
    state:MutableState<String>,
    networkState:MutableState<String>
) {
    // TCP, HTTP upgrade, XHTTP and H2 share the HTTP host label, WS and gRPC get their own, and
    // any other type, KCP for example, falls to request_host6.
    val requestHostLabel = when (networkState.value) {
        NetworkType.TCP.type,
        NetworkType.HTTP_UPGRADE.type,
        NetworkType.XHTTP.type,
        NetworkType.H2.type -> R.string.server_lab_request_host_http

        NetworkType.WS.type -> R.string.server_lab_request_host_ws
        NetworkType.GRPC.type -> R.string.server_lab_request_host_grpc
        else -> R.string.server_lab_request_host6
    }

    FormTextField(
        label = stringResource(requestHostLabel),
        value = state.value,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labPathField(
    state:MutableState<String>,
    networkState:MutableState<String>
) {
    // Each of these six networks has its own path label. TCP and any unlisted type get the plain
    // path label.
    val pathLabel = when (networkState.value) {
        NetworkType.KCP.type -> R.string.server_lab_path_kcp
        NetworkType.WS.type -> R.string.server_lab_path_ws
        NetworkType.HTTP_UPGRADE.type -> R.string.server_lab_path_httpupgrade
        NetworkType.XHTTP.type -> R.string.server_lab_path_xhttp
        NetworkType.H2.type -> R.string.server_lab_path_h2
        NetworkType.GRPC.type -> R.string.server_lab_path_grpc
        else -> R.string.server_lab_path
    }

    FormTextField(
        label = stringResource(pathLabel),
        value = state.value,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labBrowserDialerField(
        options: List<String>,
        state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_browser_dialer),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labStreamSecurityField(
        options: List<String>,
        state:MutableState<String>
){
    FormDropdownField(
        label = stringResource(R.string.server_lab_stream_security),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.serverFingerprintField(
    fingerPrint: MutableState<String>,
    fingerprints: List<String>,
) {
    FormDropdownField(
        stringResource(R.string.server_lab_stream_fingerprint),
        fingerPrint.value,
        fingerprints,
        { fingerPrint.value = it },
    )
}

@Composable
private fun LazyItemScope.serverAlpnField(
    alpn: MutableState<String>,
    alpnValues: List<String>,
) {
    FormDropdownField(
        stringResource(R.string.server_lab_stream_alpn),
        alpn.value,
        alpnValues,
        { alpn.value = it },
    )
}

/**
 * Checks the address and port before building anything; on failure it shows a toast naming the
 * field and returns without starting a fetch. The profile comes from a lambda, so it is built only
 * after both checks pass, using the field values at click time. The button stays disabled while
 * isFetchingCert is true.
 */
@Composable
private fun LazyItemScope.fetchCertificateButton(
    address: MutableState<String>,
    context: Context,
    type: EConfigType,
    port: MutableState<String>,
    pinnedCA256: MutableState<String>,
    scope: CoroutineScope,
    isFetchingCert: MutableState<Boolean>,
    buildProfileItem: () -> ProfileItem,
) {
    Button(
        onClick = {
            if (address.value.isBlank()) {
                // The toast text is the address field's own label string.
                context.toast(R.string.server_lab_address)
                return@Button
            }
            // Hysteria2 may run without a fixed port
            if (type != EConfigType.HYSTERIA2 && (port.value.toIntOrNull() ?: 0) <= 0) {
                // Example: "abc" parses to null, which becomes 0 and triggers the toast, and so
                // does "0"; "8443" passes. No upper bound is checked here, so "70000" passes and
                // later fails inside the fetch when InetSocketAddress rejects it, ending in the
                // failure toast.
                context.toast(R.string.server_lab_port)
                return@Button
            }
            val item = buildProfileItem()
            scope.launch {
                // The profile is built before the launch, so edits made while the fetch runs do
                // not change which server is contacted.
                fetchCertificateTask(context, isFetchingCert, item, pinnedCA256)
            }
        },
        modifier = Modifier.padding(start = 16.dp),
        enabled = !isFetchingCert.value,
        content = `ComposableSingletons$ServerActivityKt`.fetchCaLabel,
    )
}

// Clears the flag first, then runs the callback.
private fun confirmDelete(action: () -> Unit, state: MutableState<Boolean>) {
    // Because the flag is cleared first, the dialog is already dismissed by the time onDelete
    // runs.
    state.value = false
    action()
}

// The pinned CA row's fetch button. It saves nothing: the profile it builds from the form only
// names the server whose certificate is read.
@Composable
private fun LazyItemScope.FetchCertificateItem(
    address: MutableState<String>,
    context: Context,
    configType: EConfigType,
    port: MutableState<String>,
    remarks: MutableState<String>,
    identity: MutableState<String>,
    showIdFlow: Boolean,
    showPasswordFlow: Boolean,
    method: MutableState<String>,
    showIdEncryption: Boolean,
    encryption: MutableState<String>,
    flow: MutableState<String>,
    showUserPassword: Boolean,
    username: MutableState<String>,
    showWireguard: Boolean,
    secretKey: MutableState<String>,
    publicKey: MutableState<String>,
    security: MutableState<String>,
    realityPublicKey: MutableState<String>,
    presharedKey: MutableState<String>,
    reserved: MutableState<String>,
    localAddress: MutableState<String>,
    localMtu: MutableState<String>,
    showHysteria: Boolean,
    obfsPassword: MutableState<String>,
    portHop: MutableState<String>,
    portHopInterval: MutableState<String>,
    bandwidthDown: MutableState<String>,
    bandwidthUp: MutableState<String>,
    network: MutableState<String>,
    headerType: MutableState<String>,
    host: MutableState<String>,
    path: MutableState<String>,
    seed: MutableState<String>,
    quicSecurity: MutableState<String>,
    quicKey: MutableState<String>,
    mode: MutableState<String>,
    serviceName: MutableState<String>,
    authority: MutableState<String>,
    xhttpMode: MutableState<String>,
    xhttpExtra: MutableState<String>,
    finalMask: MutableState<String>,
    kcpMtu: MutableState<String>,
    kcpTti: MutableState<String>,
    browserDialerMode: MutableState<String>,
    tlsServerName: MutableState<String>,
    allowInsecure: MutableState<Boolean>,
    alpn: MutableState<String>,
    fingerprint: MutableState<String>,
    cipherSuites: MutableState<String>,
    shortId: MutableState<String>,
    spiderX: MutableState<String>,
    mldsa65Verify: MutableState<String>,
    echConfigList: MutableState<String>,
    verifyPeerCertByName: MutableState<String>,
    pinnedCA256: MutableState<String>,
    profile: ProfileItem,
    scope: CoroutineScope,
    isFetchingCert: MutableState<Boolean>,
) {
    // The trailing lambda is fetchCertificateButton's buildProfileItem argument. It is called only
    // after the address and port checks pass.
    fetchCertificateButton(address, context, configType, port, pinnedCA256, scope, isFetchingCert) {
        // The flags map back by position: showIdFlow to isVmess, showPasswordFlow to
        // isShadowsocks, showIdEncryption to isVless, showUserPassword to isSocksOrHttp, then
        // WireGuard and Hysteria2. In the same way identity fills password, localMtu fills mtu,
        // tlsServerName fills sni and allowInsecure fills insecure.
        buildProfileItem(
            showIdFlow, showPasswordFlow, showIdEncryption, showUserPassword, showWireguard, showHysteria, profile,
            remarks, address, port, identity, method, encryption, flow, username, secretKey, publicKey,
            security, realityPublicKey, presharedKey, reserved, localAddress, localMtu, obfsPassword, portHop,
            portHopInterval, bandwidthDown, bandwidthUp, network, headerType, host, path,
            seed, quicSecurity, quicKey, mode, serviceName,
            authority, xhttpMode, xhttpExtra, finalMask, kcpMtu, kcpTti, browserDialerMode,
            tlsServerName, allowInsecure, fingerprint, alpn, cipherSuites, shortId, spiderX, mldsa65Verify,
            echConfigList, verifyPeerCertByName, pinnedCA256
        )
    }
}

// Writes the SHA-256 of the server's certificate into the pinned CA field (pinnedCA256).
private suspend fun fetchCertificateTask(
    context: Context,
    isFetchingCert: MutableState<Boolean>,
    item: ProfileItem,
    pinnedCA256: MutableState<String>,
) = fetchCertificateSha256(context, item, { isFetchingCert.value = it }, { pinnedCA256.value = it })

/**
 * Opens a TLS connection to the address and port of [item], with its SNI (the address when the SNI
 * is blank), and hands the SHA-256 of the server's certificate, as lowercase hex, to [onFetched].
 * Any certificate is accepted, since only its hash is read. [onFetching] is true while this runs;
 * the outcome is toasted.
 */
internal suspend fun fetchCertificateSha256(
    context: Context,
    item: ProfileItem,
    onFetching: (Boolean) -> Unit,
    onFetched: (String) -> Unit,
) {
    // This runs on the caller's dispatcher before any network work, so the fetch button is
    // disabled as soon as the coroutine starts.
    onFetching(true)
    // runCatching turns every failure inside the block into null: an unresolved host, a refused
    // connection, a timeout or a failed handshake.
    val sha256 = withContext(Dispatchers.IO) {
        runCatching {
            val host = item.server.orEmpty()
            // A null or non-numeric port falls back to 443; for example, a Hysteria2 profile with
            // an empty port connects to port 443.
            val port = item.serverPort?.toIntOrNull() ?: 443
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            // Passing null key managers sends no client certificate, and a null SecureRandom lets
            // the context use its default source.
            val factory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory
            // A plain TCP connect with a 10-second timeout comes first, so an unreachable host
            // fails within bounded time. TLS is then layered on the connected socket with
            // autoClose true, so closing the TLS socket also closes this one.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 10_000)
                // The host name given to the layered socket is sent as the SNI.
                (factory.createSocket(socket, item.sni?.nullIfBlank() ?: host, port, true) as SSLSocket).use { tls ->
                    tls.soTimeout = 10_000
                    // The handshake is started explicitly, and its reads are bounded by the
                    // 10-second soTimeout set just before.
                    tls.startHandshake()
                    // The first entry of peerCertificates is the server's own certificate. Its
                    // 32-byte digest becomes 64 hex characters, two per byte; for example the byte
                    // 10 formats as "0a" and the byte -1 as "ff".
                    MessageDigest.getInstance("SHA-256").digest(tls.session.peerCertificates[0].encoded)
                        .joinToString("") { "%02x".format(it) }
                }
            }
        }.getOrNull()
    }
    // The callbacks write Compose state and show toasts, so they run back on the main thread.
    withContext(Dispatchers.Main) {
        onFetching(false)
        // A null here covers every failure caught above. The pinned field is then left unchanged,
        // and only the failure toast appears.
        if (sha256 != null) {
            onFetched(sha256)
            context.toast(R.string.toast_fetch_cert_sha256_success)
        } else {
            context.toast(R.string.toast_fetch_cert_sha256_failed)
        }
    }
}
