/*
 * Turns a ProfileItem into the core's config text. build either returns the custom text or
 * assembles one inbound and one outbound as nested maps and lists, which JsonUtil.toJsonPretty
 * writes out. outbound picks the protocol name and its settings by configType through vnext,
 * server or wireguard, then adds stream settings derived from network and security. Blank optional
 * text is turned into null throughout, so it drops out, and comma-separated fields become lists
 * through splitList. The only outside reads are the SOCKS port setting from MmkvManager and the
 * Aether listen port from AetherCore.
 */
package com.ralvevik.client.service

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.ralvevik.client.core.aether.AetherCore
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.util.JsonUtil

/**
 * Builds the core's JSON config for one profile: a local SOCKS inbound on the port that
 * pref_socks_port holds and one outbound, tagged [OUTBOUND_TAG], for the profile's server.
 * Map entries whose value is null are left out of the JSON.
 */
object CoreConfig {
    // The traffic stats are read per outbound, by this tag.
    const val OUTBOUND_TAG = "proxy"
    private const val DEFAULT_SOCKS_PORT = 10808

    /**
     * Used when pref_socks_port is missing or not a whole number: a stored "abc" gives 10808.
     */
    fun socksPort(): Int =
        MmkvManager.decodeSettingsString("pref_socks_port", DEFAULT_SOCKS_PORT.toString())?.toIntOrNull()
            ?: DEFAULT_SOCKS_PORT

    /** The config for [profile], or null for a type that has no single outbound. A custom config is used as it is. */
    fun build(profile: ProfileItem): String? {
        // A custom profile returns its stored text untouched, with no inbound added and no port
        // setting applied; a null customConfig gives null.
        if (profile.configType == EConfigType.CUSTOM) return profile.customConfig
        // A type with no outbound stops the build before any inbound is made, so the caller gets
        // null rather than a config with no outbound.
        val outbound = outbound(profile) ?: return null
        // Loopback only: the proxy serves the apps of this device, not the network.
        val inbound = mapOf("tag" to "socks", "protocol" to "socks", "listen" to "127.0.0.1", "port" to socksPort())
        // Both are one-element lists, so the outbound tagged OUTBOUND_TAG is the only outbound in
        // the config.
        return JsonUtil.toJsonPretty(mapOf("inbounds" to listOf(inbound), "outbounds" to listOf(outbound)))
    }

    private fun outbound(profile: ProfileItem): Map<String, Any?>? {
        // A missing or non-numeric port becomes null.
        val port = profile.serverPort?.trim()?.toIntOrNull()
        val (protocol, settings) = when (profile.configType) {
            // VMess security defaults to "auto" when the profile names no method.
            EConfigType.VMESS -> "vmess" to vnext(
                profile, port, mapOf("id" to profile.password, "security" to (profile.method ?: "auto")),
            )
            EConfigType.VLESS -> "vless" to vnext(
                profile, port,
                // A VLESS user must name its encryption: "none" when the profile has none.
                mapOf("id" to profile.password, "encryption" to (profile.method ?: "none"), "flow" to profile.flow),
            )
            EConfigType.SHADOWSOCKS -> "shadowsocks" to server(
                profile, port, mapOf("method" to profile.method, "password" to profile.password),
            )
            // SOCKS and HTTP share one shape, and the lowercased enum name gives "socks" or
            // "http".
            EConfigType.SOCKS, EConfigType.HTTP -> profile.configType.name.lowercase() to server(
                profile, port,
                // No user name means no authentication, so no users list at all.
                mapOf("users" to profile.username?.takeIf { it.isNotBlank() }?.let {
                    listOf(mapOf("user" to it, "pass" to profile.password))
                }),
            )
            EConfigType.TROJAN -> "trojan" to server(profile, port, mapOf("password" to profile.password))
            EConfigType.ANYTLS -> "anytls" to server(profile, port, mapOf("password" to profile.password))
            // Blank optional fields become null, so a profile with only a password yields just
            // address, port and password.
            EConfigType.HYSTERIA2 -> "hysteria2" to server(
                profile, port,
                mapOf(
                    "password" to profile.password,
                    "obfsPassword" to profile.obfsPassword?.takeIf { it.isNotBlank() },
                    "ports" to profile.portHopping?.takeIf { it.isNotBlank() },
                    "hopInterval" to profile.portHoppingInterval?.takeIf { it.isNotBlank() },
                    "up" to profile.bandwidthUp?.takeIf { it.isNotBlank() },
                    "down" to profile.bandwidthDown?.takeIf { it.isNotBlank() },
                ),
            )
            // AmneziaWG is WireGuard with junk packets: the same outbound, with its extra fields.
            EConfigType.WIREGUARD, EConfigType.AMNEZIAWG -> "wireguard" to wireguard(profile, port)
            // The Aether engine is a local SOCKS server; the core reaches the real server through it.
            EConfigType.AETHER -> "socks" to mapOf(
                "servers" to listOf(mapOf("address" to "127.0.0.1", "port" to AetherCore.listenPort(profile))),
            )
            // Policy groups and proxy chains name other profiles, not one server.
            else -> return null
        }
        // WireGuard brings its own UDP transport and Aether's hop stays on this device, so neither
        // takes stream settings.
        val hasStream = protocol != "wireguard" && profile.configType != EConfigType.AETHER
        // streamSettings is null for WireGuard and Aether, so the key is absent there.
        return mapOf(
            "tag" to OUTBOUND_TAG,
            "protocol" to protocol,
            "settings" to settings,
            "streamSettings" to if (hasStream) streamSettings(profile) else null,
        )
    }

    /** VMess and VLESS settings: one server with one user. */
    private fun vnext(profile: ProfileItem, port: Int?, user: Map<String, Any?>): Map<String, Any?> =
        mapOf("vnext" to listOf(mapOf("address" to profile.server, "port" to port, "users" to listOf(user))))

    /** Settings of the protocols with a "servers" list: one server plus its own fields. */
    private fun server(profile: ProfileItem, port: Int?, fields: Map<String, Any?>): Map<String, Any?> =
        mapOf("servers" to listOf(mapOf("address" to profile.server, "port" to port) + fields))

    /** WireGuard settings; an AmneziaWG profile adds its junk-packet fields. */
    private fun wireguard(profile: ProfileItem, port: Int?): Map<String, Any?> {
        // A null server becomes an empty host.
        val host = profile.server.orEmpty()
        val peer = mapOf(
            "publicKey" to profile.publicKey,
            "preSharedKey" to profile.preSharedKey?.takeIf { it.isNotBlank() },
            // An IPv6 address goes in brackets, so the port after the last ':' is read right.
            "endpoint" to "${if (':' in host) "[$host]" else host}:$port",
        )
        val settings = mapOf(
            "secretKey" to profile.secretKey,
            "address" to splitList(profile.localAddress),
            "peers" to listOf(peer),
            // The core takes the reserved bytes as numbers: "1, 2, 3" gives [1, 2, 3].
            "reserved" to splitList(profile.reserved)?.mapNotNull { it.toIntOrNull() },
            "mtu" to profile.mtu,
        )
        // Plain WireGuard returns here. AmneziaWG appends nine junk fields, and any of them that
        // is null is left out like other null values.
        if (profile.configType != EConfigType.AMNEZIAWG) return settings
        return settings + mapOf(
            "jc" to profile.junkPacketCount,
            "jmin" to profile.junkPacketMinSize,
            "jmax" to profile.junkPacketMaxSize,
            "s1" to profile.initPacketJunkSize,
            "s2" to profile.responsePacketJunkSize,
            "h1" to profile.initPacketJunkHeader,
            "h2" to profile.responsePacketJunkHeader,
            "h3" to profile.cookiePacketJunkHeader,
            "h4" to profile.transportPacketJunkHeader,
        )
    }

    private fun streamSettings(profile: ProfileItem): Map<String, Any?> {
        // A profile without a network is plain TCP, as a share link without a type is.
        val network = profile.network?.takeIf { it.isNotBlank() } ?: NetworkType.TCP.type
        // Only the exact values "tls" and "reality" add a settings block; any other security value
        // is written as it is, with no block.
        val security = profile.security?.takeIf { it.isNotBlank() }
        // The transport key comes from the network: "ws" gives "wsSettings" and "h2" gives
        // "httpSettings", while an unknown network still gets "<network>Settings" with the TCP
        // header block.
        return mapOf(
            "network" to network,
            "security" to security,
            "tlsSettings" to if (security == "tls") tlsSettings(profile) else null,
            "realitySettings" to if (security == "reality") realitySettings(profile) else null,
            "${transportKey(network)}Settings" to transportSettings(profile, network),
            "finalmask" to jsonOrNull(profile.finalMask),
        )
    }

    /**
     * allowInsecure is always written, and it is false unless insecure is exactly true.
     */
    private fun tlsSettings(profile: ProfileItem): Map<String, Any?> = mapOf(
        "serverName" to profile.sni?.takeIf { it.isNotBlank() },
        "alpn" to splitList(profile.alpn),
        "fingerprint" to profile.fingerPrint?.takeIf { it.isNotBlank() },
        "allowInsecure" to (profile.insecure == true),
        // The core reads these two as strings, several values comma-separated, as the editor keeps them.
        "pinnedPeerCertSha256" to profile.pinnedCA256?.takeIf { it.isNotBlank() },
        "echConfigList" to profile.echConfigList?.takeIf { it.isNotBlank() },
        "cipherSuites" to profile.cipherSuites?.takeIf { it.isNotBlank() },
        "verifyPeerCertByName" to profile.verifyPeerCertByName?.takeIf { it.isNotBlank() },
    )

    /**
     * Shares sni and fingerPrint with tlsSettings; a profile gets only one of the two blocks,
     * chosen by its security value.
     */
    private fun realitySettings(profile: ProfileItem): Map<String, Any?> = mapOf(
        "serverName" to profile.sni?.takeIf { it.isNotBlank() },
        "fingerprint" to profile.fingerPrint?.takeIf { it.isNotBlank() },
        // REALITY's key sits in publicKey, the field WireGuard uses for its peer's key.
        "publicKey" to profile.publicKey,
        "shortId" to profile.shortId?.takeIf { it.isNotBlank() },
        "spiderX" to profile.spiderX?.takeIf { it.isNotBlank() },
        "mldsa65Verify" to profile.mldsa65Verify?.takeIf { it.isNotBlank() },
    )

    /** The prefix of the transport's settings key: "h2" keeps its settings under "httpSettings". */
    private fun transportKey(network: String): String = if (network == NetworkType.H2.type) "http" else network

    /**
     * Host and path are blank-filtered first, so every transport leaves them out when they are
     * empty.
     */
    private fun transportSettings(profile: ProfileItem, network: String): Map<String, Any?> {
        val host = profile.host?.takeIf { it.isNotBlank() }
        val path = profile.path?.takeIf { it.isNotBlank() }
        return when (network) {
            // headerType defaults to "none", and mtu, tti and seed drop out when they are null.
            NetworkType.KCP.type -> mapOf(
                "mtu" to profile.kcpMtu,
                "tti" to profile.kcpTti,
                "header" to mapOf("type" to (profile.headerType ?: "none")),
                "seed" to profile.seed,
            )
            // WebSocket and HTTPUpgrade take the same path and host pair.
            NetworkType.WS.type, NetworkType.HTTP_UPGRADE.type -> mapOf("path" to path, "host" to host)
            NetworkType.XHTTP.type -> mapOf(
                "path" to path,
                "host" to host,
                "mode" to profile.xhttpMode,
                "extra" to jsonOrNull(profile.xhttpExtra),
            )
            // HTTP/2 takes host as a list: "a.com,b.com" gives two names.
            NetworkType.H2.type -> mapOf("path" to path, "host" to splitList(host))
            // serviceName and authority are written as stored, and are left out only when they are
            // null.
            NetworkType.GRPC.type -> mapOf(
                "serviceName" to profile.serviceName,
                "authority" to profile.authority,
                // The profile's mode is "gun" or "multi"; anything else is the plain "gun" mode.
                "multiMode" to (profile.mode == "multi"),
            )
            // TCP: an "http" header disguises the stream as HTTP requests to host and path.
            else -> mapOf(
                "header" to if (profile.headerType == "http") {
                    // With no path the request path is "/", and with no host the Host entry is
                    // null and left out: host "a.com" with no path gives path ["/"] and Host
                    // ["a.com"].
                    mapOf(
                        "type" to "http",
                        "request" to mapOf("path" to listOf(path ?: "/"), "headers" to mapOf("Host" to splitList(host))),
                    )
                } else {
                    mapOf("type" to "none")
                },
            )
        }
    }

    /**
     * JSON the user typed, as an object; text that does not parse is left out rather than
     * sent as a string.
     */
    private fun jsonOrNull(text: String?): JsonElement? =
        // The parser is lenient: a bare word would come back as a string, so only an object counts.
        text?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }?.takeIf { it.isJsonObject }

    /** Comma-separated text as a list; null when there is nothing in it. */
    private fun splitList(text: String?): List<String>? =
        text?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
}
