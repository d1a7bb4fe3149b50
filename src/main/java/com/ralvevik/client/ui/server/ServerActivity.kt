package com.ralvevik.client.ui.server

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.ui.compose.DeleteConfirmDialog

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
    val context = LocalContext.current

    // Get resource arrays
    val securitys = stringArrayResource(R.array.securitys).toList()
    // Option lists come from string-array resources, and their order is the order the arrays
    // define.
    val ssSecuritys = stringArrayResource(R.array.ss_securitys).toList()
    val flows = stringArrayResource(R.array.flows).toList()
    val networks = stringArrayResource(R.array.networks).toList()
    val headerTypeTcp = stringArrayResource(R.array.header_type_tcp).toList()
    val headerTypeKcpAndQuic = stringArrayResource(R.array.header_type_kcp_and_quic).toList()
    val modeTypeGrpc = stringArrayResource(R.array.mode_type_grpc).toList()
    val xhttpModes = stringArrayResource(R.array.xhttp_mode).toList()
    val streamSecurityXs = stringArrayResource(R.array.streamsecurityxs).toList()
    val streamSecurityUtls = stringArrayResource(R.array.streamsecurity_utls).toList()
    val streamSecurityAlpn = stringArrayResource(R.array.streamsecurity_alpn).toList()
    val browserDialerModeValues = stringArrayResource(R.array.browser_dialer_mode_value).toList()

    // Initialize form state from config
    val remarks = rememberSaveable { mutableStateOf(initialConfig.remarks) }
    // Each rememberSaveable reads initialConfig only on first composition and keeps user edits
    // across recreation. A different initialConfig passed in later does not reset the form.
    val server = rememberSaveable { mutableStateOf(initialConfig.server ?: "") }
    // A profile without a port shows "443". The port stays a string while edited.
    val serverPort = rememberSaveable { mutableStateOf(initialConfig.serverPort ?: "443") }
    val password = rememberSaveable { mutableStateOf(initialConfig.password ?: "") }
    
    val method = rememberSaveable { mutableStateOf(initialConfig.method ?: "") }
    
    // VLESS fields  
    val flow = rememberSaveable { mutableStateOf(initialConfig.flow ?: "") }
    // Seeded from the same initialConfig.method as method. The two states are independent after
    // the first composition, so an edit to one never shows in the other.
    val method2 = rememberSaveable { mutableStateOf(initialConfig.method ?: "") }
    
    // SOCKS/HTTP fields
    val username = rememberSaveable { mutableStateOf(initialConfig.username ?: "") }
    
    // Wireguard fields
    val secretKey = rememberSaveable { mutableStateOf(initialConfig.secretKey ?: "") }
    val publicKey = rememberSaveable { mutableStateOf(initialConfig.publicKey ?: "") }
    val preSharedKey = rememberSaveable { mutableStateOf(initialConfig.preSharedKey ?: "") }
    val reserved = rememberSaveable { mutableStateOf(initialConfig.reserved ?: "0,0,0") }
    val localAddress = rememberSaveable { mutableStateOf(initialConfig.localAddress ?: "172.16.0.2/32") }
    // The MTU is held as text for editing. Int 1280 becomes "1280", and a null mtu shows "1420".
    val mtu = rememberSaveable { mutableStateOf(initialConfig.mtu?.toString() ?: "1420") }
    
    // Hysteria2 fields
    val obfsPassword = rememberSaveable { mutableStateOf(initialConfig.obfsPassword ?: "") }
    val portHopping = rememberSaveable { mutableStateOf(initialConfig.portHopping ?: "") }
    val portHoppingInterval = rememberSaveable { mutableStateOf(initialConfig.portHoppingInterval ?: "") }
    val bandwidthDown = rememberSaveable { mutableStateOf(initialConfig.bandwidthDown ?: "") }
    val bandwidthUp = rememberSaveable { mutableStateOf(initialConfig.bandwidthUp ?: "") }

    // Shared transport fields
    val network = rememberSaveable { mutableStateOf(initialConfig.network ?: NetworkType.TCP.type) }
    val headerType = rememberSaveable { mutableStateOf(initialConfig.headerType ?: "none") }
    val host = rememberSaveable { mutableStateOf(initialConfig.host ?: "") }
    val path = rememberSaveable { mutableStateOf(initialConfig.path ?: "") }
    val seed = rememberSaveable { mutableStateOf(initialConfig.seed ?: "") }
    val quicSecurity = rememberSaveable { mutableStateOf(initialConfig.quicSecurity ?: "") }
    val quicKey = rememberSaveable { mutableStateOf(initialConfig.quicKey ?: "") }
    val mode = rememberSaveable { mutableStateOf(initialConfig.mode ?: "") }
    val serviceName = rememberSaveable { mutableStateOf(initialConfig.serviceName ?: "") }
    val authority = rememberSaveable { mutableStateOf(initialConfig.authority ?: "") }
    
    // Advanced V2Ray fields
    val xhttpMode = rememberSaveable { mutableStateOf(initialConfig.xhttpMode ?: "") }
    val xhttpExtra = rememberSaveable { mutableStateOf(initialConfig.xhttpExtra ?: "") }
    val finalMask = rememberSaveable { mutableStateOf(initialConfig.finalMask ?: "") }
    // A null kcpMtu or kcpTti becomes an empty string rather than a number, so those fields start
    // blank.
    val kcpMtu = rememberSaveable { mutableStateOf(initialConfig.kcpMtu?.toString() ?: "") }
    val kcpTti = rememberSaveable { mutableStateOf(initialConfig.kcpTti?.toString() ?: "") }
    val browserDialerMode = rememberSaveable { mutableStateOf(initialConfig.browserDialerMode ?: "") }

    // TLS fields
    val security = rememberSaveable { mutableStateOf(initialConfig.security ?: "") }
    val sni = rememberSaveable { mutableStateOf(initialConfig.sni ?: "") }
    // A null insecure counts as false, so this state is never null.
    val insecure = rememberSaveable { mutableStateOf(initialConfig.insecure == true) }
    val fingerPrint = rememberSaveable { mutableStateOf(initialConfig.fingerPrint ?: "") }
    val alpn = rememberSaveable { mutableStateOf(initialConfig.alpn ?: "") }
    val cipherSuites = rememberSaveable { mutableStateOf(initialConfig.cipherSuites ?: "") }
    // Seeded from initialConfig.publicKey, just like publicKey. Each state keeps its own edits
    // from then on.
    val publicKey2 = rememberSaveable { mutableStateOf(initialConfig.publicKey ?: "") }
    val shortId = rememberSaveable { mutableStateOf(initialConfig.shortId ?: "") }
    val spiderX = rememberSaveable { mutableStateOf(initialConfig.spiderX ?: "") }
    val mldsa65Verify = rememberSaveable { mutableStateOf(initialConfig.mldsa65Verify ?: "") }
    val echConfigList = rememberSaveable { mutableStateOf(initialConfig.echConfigList ?: "") }
    val verifyPeerCertByName = rememberSaveable { mutableStateOf(initialConfig.verifyPeerCertByName ?: "") }
    val pinnedCA256 = rememberSaveable { mutableStateOf(initialConfig.pinnedCA256 ?: "") }

    // Config type specific flags
    val isVmess = configType == EConfigType.VMESS
    val isVless = configType == EConfigType.VLESS
    val isShadowsocks = configType == EConfigType.SHADOWSOCKS
    // SOCKS and HTTP share one flag and therefore the same set of form fields.
    val isSocksOrHttp = configType == EConfigType.SOCKS || configType == EConfigType.HTTP
    val isTrojan = configType == EConfigType.TROJAN
    val isWireguard = configType == EConfigType.WIREGUARD
    val isHysteria2 = configType == EConfigType.HYSTERIA2

    // Saved so that a delete dialog that was open comes back after recreation.
    val deleteDialogShown = rememberSaveable { mutableStateOf(false) }

    // Also saved, so the extra section keeps its expanded state across recreation.
    val showExtra = rememberSaveable { mutableStateOf(false) }

    // Created here so the scope and scroll position outlive recompositions of the content below.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // With zero insets the Scaffold adds no system-bar padding, so paddingValues carries only the
    // space taken by the top bar.
    val insets = WindowInsets(0, 0, 0, 0)

    // The top bar gets the MutableState holders, not their values, so it reads each field's
    // current value when used rather than the value at composition time.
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
                method2,
                flow,
                isSocksOrHttp,
                username,
                isWireguard,
                secretKey,
                publicKey,
                security,
                publicKey2,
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
            method2,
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
            showExtra,
            context,
            publicKey2,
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
        // Composed after the Scaffold, so it draws over it. Dismissing only clears the flag; the
        // delete path goes through confirmDelete.
        DeleteConfirmDialog(
            stringResource(R.string.confirm_delete_profile),
            { confirmDelete(onDelete, deleteDialogShown) },
            { setDeleteDialogShown(deleteDialogShown, false) }
        )
    }
}
