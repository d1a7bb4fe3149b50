/*
 * Holds an editable server profile as Compose snapshot state and converts it to and from a
 * ProfileItem. fromProfileItem fills every field from a ProfileItem, turning nulls into empty
 * strings or fixed defaults. The UI then writes the fields directly, and toProfileItem copies a
 * given ProfileItem with the current values, keeping protocol-specific fields only for the
 * matching configType. Saver round-trips the whole state through the JSON of such a ProfileItem,
 * so each field the form carries must be covered by both conversions to survive a restore.
 */
package com.ralvevik.client.ui.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.extension.nullIfBlank
import com.ralvevik.client.util.JsonUtil

/**
 * Editable server form state, each field backed by Compose snapshot state.
 */
class ServerUiState(
    configType: EConfigType,
    remarks: String = "",
    address: String = "",
    port: String = "443",
    password: String = "",
    method: String = "",
    flow: String = "",
    encryption: String = "",
    username: String = "",
    secretKey: String = "",
    publicKey: String = "",
    preSharedKey: String = "",
    reserved: String = "0,0,0",
    localAddress: String = "172.16.0.2/32",
    mtu: String = "1420",
    junkPacketCount: String = "",
    junkPacketMinSize: String = "",
    junkPacketMaxSize: String = "",
    initPacketJunkSize: String = "",
    responsePacketJunkSize: String = "",
    initPacketJunkHeader: String = "",
    responsePacketJunkHeader: String = "",
    cookiePacketJunkHeader: String = "",
    transportPacketJunkHeader: String = "",
    obfsPassword: String = "",
    portHopping: String = "",
    portHoppingInterval: String = "",
    bandwidthDown: String = "",
    bandwidthUp: String = "",
    network: String = NetworkType.TCP.type,
    headerType: String = "none",
    mode: String = "",
    xhttpMode: String = "",
    serviceName: String = "",
    authority: String = "",
    host: String = "",
    path: String = "",
    xhttpExtra: String = "",
    xdriveService: String = "",
    xdriveRemoteFolder: String = "",
    xdriveSecrets: String = "",
    xdriveExtra: String = "",
    aetherProtocol: String = "wg",
    aetherTransport: String = "h3",
    aetherScanMode: String = "balanced",
    aetherObfuscation: String = "auto",
    aetherIpVersion: String = "v4",
    aetherWiwOuter: String = "",
    aetherWiwInner: String = "",
    aetherFragment: Boolean = false,
    aetherFragmentSize: String = "",
    aetherFragmentDelay: String = "",
    aetherEch: Boolean = false,
    aetherDns: String = "",
    aetherExitLoc: String = "",
    aetherListenPort: String = "",
    aetherCommand: String = "",
    aetherPsiphon: String = "off",
    aetherPsiphonMode: String = "auto",
    aetherPsiphonCdnIps: String = "",
    aetherPsiphonCdnSni: String = "",
    aetherPsiphonCdnSets: String = "",
    aetherPsiphonRegion: String = "",
    aetherPsiphonBundledList: Boolean = true,
    aetherTor: String = "off",
    aetherTorBridges: String = "auto",
    aetherTorBridgeLines: String = "",
    aetherTorRelays: String = "auto",
    finalMask: String = "",
    seed: String = "",
    kcpMtu: String = "",
    kcpTti: String = "",
    browserDialerMode: String = "",
    streamSecurity: String = "",
    sni: String = "",
    allowInsecure: Boolean = false,
    fingerPrint: String = "",
    alpn: String = "",
    cipherSuites: String = "",
    publicKeyReality: String = "",
    shortId: String = "",
    spiderX: String = "",
    mldsa65Verify: String = "",
    echConfigList: String = "",
    verifyPeerCertByName: String = "",
    pinnedCA256: String = "",
    isFetchingCert: Boolean = false
) {
    // Decides in toProfileItem which protocol-specific fields are written. Changing it clears
    // nothing here: fields for other types keep their text but come out as null, so switching back
    // restores what was typed.
    var configType by mutableStateOf(configType)
    var remarks by mutableStateOf(remarks)
    var address by mutableStateOf(address)
    // Kept as text and written to serverPort unchecked. fromProfileItem falls back to "443" when
    // serverPort is null, matching the constructor default.
    var port by mutableStateOf(port)
    var password by mutableStateOf(password)
    // Both method and encryption are loaded from ProfileItem.method. On output, method is used for
    // VMess and Shadowsocks and encryption for VLESS, so at most one of them reaches the result.
    var method by mutableStateOf(method)
    var flow by mutableStateOf(flow)
    var encryption by mutableStateOf(encryption)
    var username by mutableStateOf(username)
    var secretKey by mutableStateOf(secretKey)
    // Loaded from ProfileItem.publicKey, as is publicKeyReality. toProfileItem chooses between the
    // two by configType and streamSecurity.
    var publicKey by mutableStateOf(publicKey)
    var preSharedKey by mutableStateOf(preSharedKey)
    // The reserved, localAddress and mtu defaults are the same as fromProfileItem's null
    // fallbacks. These fields are written only for WireGuard, Aether and AmneziaWG.
    var reserved by mutableStateOf(reserved)
    var localAddress by mutableStateOf(localAddress)
    // Parsed with toIntOrNull on output, so text such as "1420x" is saved as null rather than
    // failing.
    var mtu by mutableStateOf(mtu)
    // The junk packet fields through transportPacketJunkHeader are written only for AmneziaWG,
    // each passed through nullIfBlank.
    var junkPacketCount by mutableStateOf(junkPacketCount)
    var junkPacketMinSize by mutableStateOf(junkPacketMinSize)
    var junkPacketMaxSize by mutableStateOf(junkPacketMaxSize)
    var initPacketJunkSize by mutableStateOf(initPacketJunkSize)
    var responsePacketJunkSize by mutableStateOf(responsePacketJunkSize)
    var initPacketJunkHeader by mutableStateOf(initPacketJunkHeader)
    var responsePacketJunkHeader by mutableStateOf(responsePacketJunkHeader)
    var cookiePacketJunkHeader by mutableStateOf(cookiePacketJunkHeader)
    var transportPacketJunkHeader by mutableStateOf(transportPacketJunkHeader)
    // The Hysteria2 fields from here to bandwidthUp are written only for HYSTERIA2. They are
    // passed as typed, without nullIfBlank, so an empty field is saved as an empty string.
    var obfsPassword by mutableStateOf(obfsPassword)
    var portHopping by mutableStateOf(portHopping)
    var portHoppingInterval by mutableStateOf(portHoppingInterval)
    var bandwidthDown by mutableStateOf(bandwidthDown)
    var bandwidthUp by mutableStateOf(bandwidthUp)
    // Defaults to the TCP type string. It also gates browserDialerMode, which is kept only when
    // this equals the WS or XHTTP type string.
    var network by mutableStateOf(network)
    var headerType by mutableStateOf(headerType)
    var mode by mutableStateOf(mode)
    var xhttpMode by mutableStateOf(xhttpMode)
    var serviceName by mutableStateOf(serviceName)
    var authority by mutableStateOf(authority)
    var host by mutableStateOf(host)
    var path by mutableStateOf(path)
    // The xhttpExtra and xdrive fields are written for every config type, each passed through
    // nullIfBlank.
    var xhttpExtra by mutableStateOf(xhttpExtra)
    var xdriveService by mutableStateOf(xdriveService)
    var xdriveRemoteFolder by mutableStateOf(xdriveRemoteFolder)
    var xdriveSecrets by mutableStateOf(xdriveSecrets)
    var xdriveExtra by mutableStateOf(xdriveExtra)
    // The five Aether selectors from here to aetherIpVersion are written non-null for every config
    // type. Their defaults match fromProfileItem's null fallbacks.
    var aetherProtocol by mutableStateOf(aetherProtocol)
    var aetherTransport by mutableStateOf(aetherTransport)
    var aetherScanMode by mutableStateOf(aetherScanMode)
    var aetherObfuscation by mutableStateOf(aetherObfuscation)
    var aetherIpVersion by mutableStateOf(aetherIpVersion)
    var aetherWiwOuter by mutableStateOf(aetherWiwOuter)
    var aetherWiwInner by mutableStateOf(aetherWiwInner)
    // fromProfileItem maps a null aetherFragment to false with == true; aetherEch is handled the
    // same way.
    var aetherFragment by mutableStateOf(aetherFragment)
    var aetherFragmentSize by mutableStateOf(aetherFragmentSize)
    var aetherFragmentDelay by mutableStateOf(aetherFragmentDelay)
    var aetherEch by mutableStateOf(aetherEch)
    var aetherDns by mutableStateOf(aetherDns)
    var aetherExitLoc by mutableStateOf(aetherExitLoc)
    var aetherListenPort by mutableStateOf(aetherListenPort)
    var aetherCommand by mutableStateOf(aetherCommand)
    // "off" acts as the disabled value: toProfileItem writes null for aetherPsiphon and for
    // aetherPsiphonMode while it is "off", whatever the mode field holds.
    var aetherPsiphon by mutableStateOf(aetherPsiphon)
    var aetherPsiphonMode by mutableStateOf(aetherPsiphonMode)
    var aetherPsiphonCdnIps by mutableStateOf(aetherPsiphonCdnIps)
    var aetherPsiphonCdnSni by mutableStateOf(aetherPsiphonCdnSni)
    var aetherPsiphonCdnSets by mutableStateOf(aetherPsiphonCdnSets)
    var aetherPsiphonRegion by mutableStateOf(aetherPsiphonRegion)
    // Only false is saved; true becomes null. fromProfileItem reads null back as true through !=
    // false, so true → null → true and false → false round-trip unchanged.
    var aetherPsiphonBundledList by mutableStateOf(aetherPsiphonBundledList)
    // "off" disables Tor: aetherTor and aetherTorBridges are saved as null. aetherTorBridgeLines
    // is still saved, after nullIfBlank.
    var aetherTor by mutableStateOf(aetherTor)
    var aetherTorBridges by mutableStateOf(aetherTorBridges)
    var aetherTorBridgeLines by mutableStateOf(aetherTorBridgeLines)
    // Saved only when it is not "auto" and aetherTor is not "off". For example, relays "auto" with
    // Tor on gives null, and fromProfileItem turns that null back into "auto".
    var aetherTorRelays by mutableStateOf(aetherTorRelays)
    var finalMask by mutableStateOf(finalMask)
    var seed by mutableStateOf(seed)
    // Text form of an Int. A null kcpMtu loads as "", and on output toIntOrNull turns "" or "abc"
    // into null; kcpTti works the same way.
    var kcpMtu by mutableStateOf(kcpMtu)
    var kcpTti by mutableStateOf(kcpTti)
    var browserDialerMode by mutableStateOf(browserDialerMode)
    // Maps to ProfileItem.security. The value "reality" makes toProfileItem save publicKeyReality
    // as the profile's publicKey.
    var streamSecurity by mutableStateOf(streamSecurity)
    var sni by mutableStateOf(sni)
    // Maps to ProfileItem.insecure. A null insecure loads as false.
    var allowInsecure by mutableStateOf(allowInsecure)
    var fingerPrint by mutableStateOf(fingerPrint)
    var alpn by mutableStateOf(alpn)
    var cipherSuites by mutableStateOf(cipherSuites)
    // Shares ProfileItem.publicKey with publicKey on load, so both fields start with the same
    // text. Edits to one do not change the other.
    var publicKeyReality by mutableStateOf(publicKeyReality)
    var shortId by mutableStateOf(shortId)
    var spiderX by mutableStateOf(spiderX)
    var mldsa65Verify by mutableStateOf(mldsa65Verify)
    var echConfigList by mutableStateOf(echConfigList)
    var verifyPeerCertByName by mutableStateOf(verifyPeerCertByName)
    var pinnedCA256 by mutableStateOf(pinnedCA256)
    // Not read by toProfileItem and not set by fromProfileItem. It therefore never reaches the
    // ProfileItem and is back to false after a Saver restore.
    var isFetchingCert by mutableStateOf(isFetchingCert)

    /** Assemble a [ProfileItem] from the current Compose state. */
    fun toProfileItem(initialConfig: ProfileItem): ProfileItem {
        // configType is read once so that every flag below is derived from the same value.
        val ct = configType
        val isVmess = ct == EConfigType.VMESS
        val isVless = ct == EConfigType.VLESS
        val isSs = ct == EConfigType.SHADOWSOCKS
        // HTTP is grouped with SOCKS here, so username is kept for both and is null for every
        // other type.
        val isSocks = ct == EConfigType.SOCKS || ct == EConfigType.HTTP
        // Aether's WireGuard protocols take the same keys and addresses.
        val isWg = ct == EConfigType.WIREGUARD || ct == EConfigType.AETHER
        val isAwg = ct == EConfigType.AMNEZIAWG
        val isHy2 = ct == EConfigType.HYSTERIA2

        // copy keeps initialConfig's values for any ProfileItem field not named here. remarks,
        // server, serverPort, password, network, headerType, host, path and the security fields
        // are written for every config type.
        return initialConfig.copy(
            configType = ct,
            remarks = remarks,
            server = address,
            serverPort = port,
            password = password,
            method = when {
                // VMess and Shadowsocks store their own method field.
                isVmess || isSs -> method
                // VLESS stores its encryption field in ProfileItem.method, which is why
                // fromProfileItem loads encryption from method.
                isVless -> encryption
                else -> null
            },
            flow = if (isVless) flow else null,
            username = if (isSocks) username else null,
            network = network,
            headerType = headerType,
            host = host,
            path = path,
            seed = seed.nullIfBlank(),
            kcpMtu = kcpMtu.toIntOrNull(),
            kcpTti = kcpTti.toIntOrNull(),
            browserDialerMode = if (network in listOf(NetworkType.WS.type, NetworkType.XHTTP.type)) {
                // Outside WS and XHTTP this is null even if the field holds text, so a value typed
                // for one network is dropped when the network changes.
                browserDialerMode.nullIfBlank()
            } else null,
            mode = mode.nullIfBlank(),
            serviceName = serviceName.nullIfBlank(),
            authority = authority.nullIfBlank(),
            xhttpMode = xhttpMode.nullIfBlank(),
            xhttpExtra = xhttpExtra.nullIfBlank(),
            xdriveService = xdriveService.nullIfBlank(),
            xdriveRemoteFolder = xdriveRemoteFolder.nullIfBlank(),
            xdriveSecrets = xdriveSecrets.nullIfBlank(),
            xdriveExtra = xdriveExtra.nullIfBlank(),
            aetherProtocol = aetherProtocol,
            aetherTransport = aetherTransport,
            aetherScanMode = aetherScanMode,
            aetherObfuscation = aetherObfuscation,
            aetherIpVersion = aetherIpVersion,
            aetherWiwOuter = aetherWiwOuter.nullIfBlank(),
            aetherWiwInner = aetherWiwInner.nullIfBlank(),
            aetherFragment = aetherFragment,
            aetherFragmentSize = aetherFragmentSize.nullIfBlank(),
            aetherFragmentDelay = aetherFragmentDelay.nullIfBlank(),
            aetherEch = aetherEch,
            aetherDns = aetherDns.nullIfBlank(),
            aetherExitLoc = aetherExitLoc.nullIfBlank(),
            aetherListenPort = aetherListenPort.nullIfBlank(),
            aetherPsiphon = if (aetherPsiphon != "off") aetherPsiphon else null,
            aetherPsiphonMode = if (aetherPsiphon != "off") aetherPsiphonMode else null,
            aetherPsiphonCdnIps = aetherPsiphonCdnIps.nullIfBlank(),
            aetherPsiphonCdnSni = aetherPsiphonCdnSni.nullIfBlank(),
            aetherPsiphonCdnSets = aetherPsiphonCdnSets.nullIfBlank(),
            aetherPsiphonRegion = aetherPsiphonRegion.nullIfBlank(),
            aetherPsiphonBundledList = if (!aetherPsiphonBundledList) aetherPsiphonBundledList else null,
            aetherTor = if (aetherTor != "off") aetherTor else null,
            aetherTorBridges = if (aetherTor != "off") aetherTorBridges else null,
            aetherTorBridgeLines = aetherTorBridgeLines.nullIfBlank(),
            aetherTorRelays = if (aetherTorRelays != "auto" && aetherTor != "off") aetherTorRelays else null,
            aetherCommand = aetherCommand.nullIfBlank(),
            finalMask = finalMask.nullIfBlank(),
            security = streamSecurity,
            sni = sni,
            alpn = alpn,
            fingerPrint = fingerPrint,
            publicKey = when {
                // Checked first, so a WireGuard, Aether or AmneziaWG profile saves publicKey even
                // when streamSecurity is "reality".
                isWg || isAwg -> publicKey
                // Only for other types: with "reality" the REALITY key is saved, and with any
                // other security the result is null.
                streamSecurity == "reality" -> publicKeyReality
                else -> null
            },
            shortId = shortId,
            spiderX = spiderX,
            mldsa65Verify = mldsa65Verify,
            secretKey = if (isWg || isAwg) secretKey else null,
            preSharedKey = if (isWg || isAwg) preSharedKey else null,
            localAddress = if (isWg || isAwg) localAddress else null,
            reserved = if (isWg || isAwg) reserved else null,
            mtu = if (isWg || isAwg) mtu.toIntOrNull() else null,
            junkPacketCount = if (isAwg) junkPacketCount.nullIfBlank() else null,
            junkPacketMinSize = if (isAwg) junkPacketMinSize.nullIfBlank() else null,
            junkPacketMaxSize = if (isAwg) junkPacketMaxSize.nullIfBlank() else null,
            initPacketJunkSize = if (isAwg) initPacketJunkSize.nullIfBlank() else null,
            responsePacketJunkSize = if (isAwg) responsePacketJunkSize.nullIfBlank() else null,
            initPacketJunkHeader = if (isAwg) initPacketJunkHeader.nullIfBlank() else null,
            responsePacketJunkHeader = if (isAwg) responsePacketJunkHeader.nullIfBlank() else null,
            cookiePacketJunkHeader = if (isAwg) cookiePacketJunkHeader.nullIfBlank() else null,
            transportPacketJunkHeader = if (isAwg) transportPacketJunkHeader.nullIfBlank() else null,
            obfsPassword = if (isHy2) obfsPassword else null,
            portHopping = if (isHy2) portHopping else null,
            portHoppingInterval = if (isHy2) portHoppingInterval else null,
            bandwidthDown = if (isHy2) bandwidthDown else null,
            bandwidthUp = if (isHy2) bandwidthUp else null,
            cipherSuites = cipherSuites,
            insecure = allowInsecure,
            echConfigList = echConfigList,
            verifyPeerCertByName = verifyPeerCertByName,
            pinnedCA256 = pinnedCA256,
        )
    }

    // save builds the ProfileItem from a fresh ProfileItem.create(configType) rather than from the
    // profile being edited. Any ProfileItem field the form does not carry is therefore lost across
    // save and restore, along with isFetchingCert. restore returns null whenever
    // JsonUtil.fromJsonSafe gives null. from is a plain alias for fromProfileItem.
    companion object {
        /**
         * Builds a [ServerUiState] from a [ProfileItem], filling in defaults for missing values.
         */
        fun fromProfileItem(initialConfig: ProfileItem): ServerUiState =
            ServerUiState(
                configType = initialConfig.configType,
                remarks = initialConfig.remarks,
                address = initialConfig.server.orEmpty(),
                port = initialConfig.serverPort ?: "443",
                password = initialConfig.password.orEmpty(),
                method = initialConfig.method.orEmpty(),
                flow = initialConfig.flow.orEmpty(),
                encryption = initialConfig.method.orEmpty(),
                username = initialConfig.username.orEmpty(),
                secretKey = initialConfig.secretKey.orEmpty(),
                publicKey = initialConfig.publicKey.orEmpty(),
                preSharedKey = initialConfig.preSharedKey.orEmpty(),
                reserved = initialConfig.reserved ?: "0,0,0",
                localAddress = initialConfig.localAddress ?: "172.16.0.2/32",
                mtu = initialConfig.mtu?.toString() ?: "1420",
                junkPacketCount = initialConfig.junkPacketCount.orEmpty(),
                junkPacketMinSize = initialConfig.junkPacketMinSize.orEmpty(),
                junkPacketMaxSize = initialConfig.junkPacketMaxSize.orEmpty(),
                initPacketJunkSize = initialConfig.initPacketJunkSize.orEmpty(),
                responsePacketJunkSize = initialConfig.responsePacketJunkSize.orEmpty(),
                initPacketJunkHeader = initialConfig.initPacketJunkHeader.orEmpty(),
                responsePacketJunkHeader = initialConfig.responsePacketJunkHeader.orEmpty(),
                cookiePacketJunkHeader = initialConfig.cookiePacketJunkHeader.orEmpty(),
                transportPacketJunkHeader = initialConfig.transportPacketJunkHeader.orEmpty(),
                obfsPassword = initialConfig.obfsPassword.orEmpty(),
                portHopping = initialConfig.portHopping.orEmpty(),
                portHoppingInterval = initialConfig.portHoppingInterval.orEmpty(),
                bandwidthDown = initialConfig.bandwidthDown.orEmpty(),
                bandwidthUp = initialConfig.bandwidthUp.orEmpty(),
                network = initialConfig.network ?: NetworkType.TCP.type,
                headerType = initialConfig.headerType ?: "none",
                mode = initialConfig.mode.orEmpty(),
                xhttpMode = initialConfig.xhttpMode.orEmpty(),
                serviceName = initialConfig.serviceName.orEmpty(),
                authority = initialConfig.authority.orEmpty(),
                host = initialConfig.host.orEmpty(),
                path = initialConfig.path.orEmpty(),
                xhttpExtra = initialConfig.xhttpExtra.orEmpty(),
                xdriveService = initialConfig.xdriveService.orEmpty(),
                xdriveRemoteFolder = initialConfig.xdriveRemoteFolder.orEmpty(),
                xdriveSecrets = initialConfig.xdriveSecrets.orEmpty(),
                xdriveExtra = initialConfig.xdriveExtra.orEmpty(),
                aetherProtocol = initialConfig.aetherProtocol ?: "wg",
                aetherTransport = initialConfig.aetherTransport ?: "h3",
                aetherScanMode = initialConfig.aetherScanMode ?: "balanced",
                aetherObfuscation = initialConfig.aetherObfuscation ?: "auto",
                aetherIpVersion = initialConfig.aetherIpVersion ?: "v4",
                aetherWiwOuter = initialConfig.aetherWiwOuter.orEmpty(),
                aetherWiwInner = initialConfig.aetherWiwInner.orEmpty(),
                aetherFragment = initialConfig.aetherFragment == true,
                aetherFragmentSize = initialConfig.aetherFragmentSize.orEmpty(),
                aetherFragmentDelay = initialConfig.aetherFragmentDelay.orEmpty(),
                aetherEch = initialConfig.aetherEch == true,
                aetherDns = initialConfig.aetherDns.orEmpty(),
                aetherExitLoc = initialConfig.aetherExitLoc.orEmpty(),
                aetherListenPort = initialConfig.aetherListenPort.orEmpty(),
                aetherCommand = initialConfig.aetherCommand.orEmpty(),
                aetherPsiphon = initialConfig.aetherPsiphon ?: "off",
                aetherPsiphonMode = initialConfig.aetherPsiphonMode ?: "auto",
                aetherPsiphonCdnIps = initialConfig.aetherPsiphonCdnIps.orEmpty(),
                aetherPsiphonCdnSni = initialConfig.aetherPsiphonCdnSni.orEmpty(),
                aetherPsiphonCdnSets = initialConfig.aetherPsiphonCdnSets.orEmpty(),
                aetherPsiphonRegion = initialConfig.aetherPsiphonRegion.orEmpty(),
                aetherPsiphonBundledList = initialConfig.aetherPsiphonBundledList != false,
                aetherTor = initialConfig.aetherTor ?: "off",
                aetherTorBridges = initialConfig.aetherTorBridges ?: "auto",
                aetherTorBridgeLines = initialConfig.aetherTorBridgeLines.orEmpty(),
                aetherTorRelays = initialConfig.aetherTorRelays ?: "auto",
                finalMask = initialConfig.finalMask.orEmpty(),
                seed = initialConfig.seed.orEmpty(),
                kcpMtu = initialConfig.kcpMtu?.toString().orEmpty(),
                kcpTti = initialConfig.kcpTti?.toString().orEmpty(),
                browserDialerMode = initialConfig.browserDialerMode.orEmpty(),
                streamSecurity = initialConfig.security.orEmpty(),
                sni = initialConfig.sni.orEmpty(),
                allowInsecure = initialConfig.insecure == true,
                fingerPrint = initialConfig.fingerPrint.orEmpty(),
                alpn = initialConfig.alpn.orEmpty(),
                cipherSuites = initialConfig.cipherSuites.orEmpty(),
                publicKeyReality = initialConfig.publicKey.orEmpty(),
                shortId = initialConfig.shortId.orEmpty(),
                spiderX = initialConfig.spiderX.orEmpty(),
                mldsa65Verify = initialConfig.mldsa65Verify.orEmpty(),
                echConfigList = initialConfig.echConfigList.orEmpty(),
                verifyPeerCertByName = initialConfig.verifyPeerCertByName.orEmpty(),
                pinnedCA256 = initialConfig.pinnedCA256.orEmpty()
            )

        /** Alias for [fromProfileItem]. */
        fun from(initialConfig: ProfileItem): ServerUiState = fromProfileItem(initialConfig)

        /**
         * [Saver] that stores the state as the JSON of a [ProfileItem] assembled via [toProfileItem]
         * and restores it via [fromProfileItem].
         */
        val Saver: Saver<ServerUiState, String> = Saver(
            save = { JsonUtil.toJson(it.toProfileItem(ProfileItem.create(it.configType))) },
            restore = { json ->
                JsonUtil.fromJsonSafe(json, ProfileItem::class.java)?.let { fromProfileItem(it) }
            },
        )
    }
}
