package com.ralvevik.client.fmt

import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.extension.nullIfBlank
import com.ralvevik.client.util.JsonUtil
import com.ralvevik.client.util.Utils
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Share links of the single-server types. An HTTP link has no path or query
 * (http://user:pass@host:port#remarks); an http(s) URL with one is a subscription URL.
 */
object ShareLinks {
    /** The profile of one share link, or null when [link] is none. */
    fun parse(link: String): ProfileItem? {
        val text = link.trim()
        val body = text.substringAfter("://", "")
        if (body.isEmpty()) return null
        // Schemes match in any case; "hy2" is Hysteria2's short scheme.
        return when (text.substringBefore("://").lowercase()) {
            "vmess" -> parseVmess(body)
            "vless" -> parseUrl(EConfigType.VLESS, body)
            "ss" -> parseShadowsocks(body)
            "socks" -> parseSocksOrHttp(EConfigType.SOCKS, body)
            // A path or query marks a subscription URL, which the import then takes as one.
            "http" -> if (body.substringBefore('#').any { it == '/' || it == '?' }) null else parseSocksOrHttp(EConfigType.HTTP, body)
            "trojan" -> parseUrl(EConfigType.TROJAN, body)
            "wireguard" -> parseUrl(EConfigType.WIREGUARD, body)
            "hysteria2", "hy2" -> parseUrl(EConfigType.HYSTERIA2, body)
            "anytls" -> parseUrl(EConfigType.ANYTLS, body)
            else -> null
        }
    }

    /** The share link of [profile], or null for a type that has no link. */
    fun toUri(profile: ProfileItem): String? {
        val address = addressOf(profile)
        val remarks = "#" + encode(profile.remarks)
        val password = encode(profile.password.orEmpty())
        return when (profile.configType) {
            EConfigType.VMESS -> {
                val grpc = profile.network == NetworkType.GRPC.type
                // The link's type, host and path carry gRPC's mode, authority and service name, XHTTP's mode and KCP's seed.
                val vmess = VmessLink(
                    ps = profile.remarks,
                    add = profile.server,
                    port = profile.serverPort,
                    id = profile.password,
                    scy = profile.method,
                    net = profile.network,
                    type = if (grpc) profile.mode else if (profile.network == NetworkType.XHTTP.type) profile.xhttpMode else profile.headerType,
                    host = if (grpc) profile.authority else profile.host,
                    path = if (grpc) profile.serviceName else if (profile.network == NetworkType.KCP.type) profile.seed else profile.path,
                    tls = profile.security,
                    sni = profile.sni,
                    alpn = profile.alpn,
                    fp = profile.fingerPrint,
                )
                // A vmess link is the base64 of its JSON, not a URL.
                "vmess://" + Utils.encodeBase64(JsonUtil.toJson(vmess))
            }
            EConfigType.VLESS -> "vless://$password@$address" +
                query(listOf("encryption" to (profile.method ?: "none"), "flow" to profile.flow) + streamQuery(profile)) +
                remarks
            EConfigType.SHADOWSOCKS ->
                // SIP002: the user part is method:password in URL-safe base64.
                "ss://" + base64Url("${profile.method.orEmpty()}:${profile.password.orEmpty()}") + "@$address$remarks"
            EConfigType.SOCKS, EConfigType.HTTP -> {
                // Credentials go as URL-safe base64 of user:pass; a server without them has no user part.
                val user = if (profile.username.isNullOrEmpty() && profile.password.isNullOrEmpty()) {
                    ""
                } else {
                    base64Url("${profile.username.orEmpty()}:${profile.password.orEmpty()}") + "@"
                }
                (if (profile.configType == EConfigType.HTTP) "http://" else "socks://") + "$user$address$remarks"
            }
            EConfigType.TROJAN -> "trojan://$password@$address" + query(streamQuery(profile)) + remarks
            // The secret key is the user part; the other WireGuard fields go in the query.
            EConfigType.WIREGUARD -> "wireguard://${encode(profile.secretKey.orEmpty())}@$address" + query(
                listOf(
                    "publickey" to profile.publicKey,
                    "presharedkey" to profile.preSharedKey,
                    "address" to profile.localAddress,
                    "reserved" to profile.reserved,
                    "mtu" to profile.mtu?.toString(),
                )
            ) + remarks
            EConfigType.HYSTERIA2 -> "hysteria2://$password@$address" + query(
                listOf(
                    "sni" to profile.sni,
                    "insecure" to if (profile.insecure == true) "1" else "0",
                    // Salamander is Hysteria2's only obfuscation, so an obfs password implies it.
                    "obfs" to if (profile.obfsPassword.isNullOrEmpty()) null else "salamander",
                    "obfs-password" to profile.obfsPassword,
                    "mport" to profile.portHopping,
                    "upmbps" to profile.bandwidthUp,
                    "downmbps" to profile.bandwidthDown,
                )
            ) + remarks
            EConfigType.ANYTLS -> "anytls://$password@$address" +
                query(listOf("sni" to profile.sni, "insecure" to if (profile.insecure == true) "1" else "0")) + remarks
            else -> null
        }
    }

    /** The JSON inside a vmess link; port and aid may come as numbers, which Gson reads as text. */
    private data class VmessLink(
        val v: String? = "2",
        val ps: String? = null,
        val add: String? = null,
        val port: String? = null,
        val id: String? = null,
        // Profiles keep no alterId, so links carry 0, the AEAD form.
        val aid: String? = "0",
        val scy: String? = null,
        val net: String? = null,
        val type: String? = null,
        val host: String? = null,
        val path: String? = null,
        val tls: String? = null,
        val sni: String? = null,
        val alpn: String? = null,
        val fp: String? = null,
    )

    /** A link split into its parts; everything but [port] and [host] is URL-decoded. */
    private class Link(
        val userInfo: String,
        val host: String,
        val port: String,
        val query: Map<String, String>,
        val remarks: String,
    )

    private fun parseVmess(body: String): ProfileItem? {
        val json = Utils.decodeBase64(body) ?: return null
        val vmess = JsonUtil.fromJsonSafe(json, VmessLink::class.java) ?: return null
        val port = validPort(vmess.port.orEmpty()) ?: return null
        if (vmess.add.isNullOrBlank() || vmess.id.isNullOrBlank()) return null
        return ProfileItem.create(EConfigType.VMESS).apply {
            remarks = vmess.ps.orEmpty()
            server = vmess.add
            serverPort = port
            password = vmess.id
            method = vmess.scy?.nullIfBlank() ?: "auto"
            network = vmess.net?.nullIfBlank() ?: NetworkType.TCP.type
            // Read back as toUri writes them: gRPC's service name, mode and authority in path, type
            // and host.
            if (network == NetworkType.GRPC.type) {
                serviceName = vmess.path
                mode = vmess.type
                authority = vmess.host
            } else {
                if (network == NetworkType.XHTTP.type) xhttpMode = vmess.type else headerType = vmess.type
                host = vmess.host
                if (network == NetworkType.KCP.type) seed = vmess.path else path = vmess.path
            }
            security = vmess.tls
            sni = vmess.sni
            alpn = vmess.alpn
            fingerPrint = vmess.fp
        }
    }

    /** vless, trojan, wireguard, hysteria2 and anytls: secret@host:port?query#remarks. */
    private fun parseUrl(type: EConfigType, body: String): ProfileItem? {
        val link = splitLink(body) ?: return null
        // The secret (id, password or key) is the user part; without one there is no server.
        if (link.userInfo.isEmpty()) return null
        val query = link.query
        val profile = newProfile(type, link) ?: return null
        when (type) {
            EConfigType.VLESS -> profile.apply {
                password = link.userInfo
                method = query["encryption"] ?: "none"
                flow = query["flow"]
                applyStreamQuery(this, query)
            }
            EConfigType.TROJAN -> profile.apply {
                password = link.userInfo
                applyStreamQuery(this, query)
                // Trojan always runs over TLS, so a link without security means tls.
                if (security == null) security = "tls"
            }
            EConfigType.WIREGUARD -> profile.apply {
                secretKey = link.userInfo
                publicKey = query["publickey"]
                preSharedKey = query["presharedkey"]
                localAddress = query["address"]
                reserved = query["reserved"]
                mtu = query["mtu"]?.toIntOrNull()
            }
            EConfigType.HYSTERIA2 -> profile.apply {
                password = link.userInfo
                sni = query["sni"]
                insecure = query["insecure"]?.let { it == "1" || it == "true" }
                obfsPassword = query["obfs-password"]
                // A port range in place of the port is the port hopping range.
                portHopping = query["mport"] ?: link.port.takeIf { serverPort == null && it.isNotEmpty() }
                bandwidthUp = query["upmbps"]
                bandwidthDown = query["downmbps"]
            }
            else -> profile.apply {
                password = link.userInfo
                // AnyTLS always runs over TLS.
                security = "tls"
                sni = query["sni"]
                insecure = query["insecure"]?.let { it == "1" || it == "true" }
            }
        }
        return profile
    }

    /** ss://base64(method:password)@host:port#remarks, or ss://base64(method:password@host:port)#remarks. */
    private fun parseShadowsocks(body: String): ProfileItem? {
        val main = body.substringBefore('#')
        val text = if ('@' in main) {
            body
        } else {
            (Utils.decodeBase64(main.substringBefore('?').substringBefore('/')) ?: return null) + "#" + body.substringAfter('#', "")
        }
        val link = splitLink(text) ?: return null
        // SIP002 allows method:password in plain text (percent-encoded) as well as in base64.
        val credentials = if (':' in link.userInfo) link.userInfo else Utils.decodeBase64(link.userInfo) ?: return null
        val method = credentials.substringBefore(':', "")
        val password = credentials.substringAfter(':', "")
        if (method.isEmpty() || password.isEmpty()) return null
        return newProfile(EConfigType.SHADOWSOCKS, link)?.apply {
            this.method = method
            this.password = password
        }
    }

    /** socks:// or http:// base64(user:pass)@host:port#remarks, the user part optional. */
    private fun parseSocksOrHttp(type: EConfigType, body: String): ProfileItem? {
        val link = splitLink(body) ?: return null
        val profile = newProfile(type, link) ?: return null
        if (link.userInfo.isNotEmpty()) {
            val credentials = if (':' in link.userInfo) link.userInfo else Utils.decodeBase64(link.userInfo) ?: return null
            profile.username = credentials.substringBefore(':')
            profile.password = credentials.substringAfter(':', "")
        }
        return profile
    }

    /** A profile with the link's remarks and address; null without a valid port (Hysteria2 may have none). */
    private fun newProfile(type: EConfigType, link: Link): ProfileItem? {
        val port = validPort(link.port)
        // A Hysteria2 link may give a port range for port hopping in place of the port.
        if (port == null && type != EConfigType.HYSTERIA2) return null
        return ProfileItem.create(type).apply {
            remarks = link.remarks
            server = link.host
            serverPort = port
        }
    }

    private fun splitLink(body: String): Link? {
        val main = body.substringBefore('#')
        val authority = main.substringBefore('?')
        // The last '@' ends the user part, so a secret with an unencoded '@' still parses.
        val hostPort = authority.substringAfterLast('@').substringBefore('/')
        val host: String
        val port: String
        // An IPv6 address comes in brackets, as its own ':' would hide the port.
        if (hostPort.startsWith("[")) {
            host = hostPort.substringAfter('[').substringBefore(']')
            port = hostPort.substringAfter("]:", "")
        } else {
            host = hostPort.substringBeforeLast(':')
            port = hostPort.substringAfterLast(':', "")
        }
        if (host.isBlank()) return null
        val query = main.substringAfter('?', "").split('&')
            // Parameters with no value are dropped, so the field stays null rather than blank.
            .filter { it.substringAfter('=', "").isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        return Link(
            userInfo = decode(authority.substringBeforeLast('@', "")),
            host = host,
            port = port,
            query = query,
            remarks = decode(body.substringAfter('#', "")),
        )
    }

    private fun validPort(port: String): String? = port.takeIf { (it.toIntOrNull() ?: 0) in 1..65535 }

    /** The transport and TLS parameters of vless and trojan links. */
    private fun streamQuery(profile: ProfileItem): List<Pair<String, String?>> = listOf(
        "security" to profile.security,
        "sni" to profile.sni,
        "alpn" to profile.alpn,
        "fp" to profile.fingerPrint,
        "pbk" to profile.publicKey,
        "sid" to profile.shortId,
        "spx" to profile.spiderX,
        "allowInsecure" to if (profile.insecure == true) "1" else null,
        "type" to profile.network,
        "headerType" to profile.headerType,
        "host" to profile.host,
        "path" to profile.path,
        "serviceName" to profile.serviceName,
        "authority" to profile.authority,
        "seed" to profile.seed,
        // One "mode" parameter: XHTTP's mode on XHTTP, gRPC's mode otherwise.
        "mode" to if (profile.network == NetworkType.XHTTP.type) profile.xhttpMode else profile.mode,
    )

    private fun applyStreamQuery(profile: ProfileItem, query: Map<String, String>) {
        profile.security = query["security"]
        profile.sni = query["sni"]
        profile.alpn = query["alpn"]
        profile.fingerPrint = query["fp"]
        profile.publicKey = query["pbk"]
        profile.shortId = query["sid"]
        profile.spiderX = query["spx"]
        // allowInsecure, or insecure as other links spell it.
        profile.insecure = (query["allowInsecure"] ?: query["insecure"])?.let { it == "1" || it == "true" }
        profile.network = query["type"] ?: NetworkType.TCP.type
        profile.headerType = query["headerType"]
        profile.host = query["host"]
        profile.path = query["path"]
        profile.serviceName = query["serviceName"]
        profile.authority = query["authority"]
        profile.seed = query["seed"]
        if (profile.network == NetworkType.XHTTP.type) profile.xhttpMode = query["mode"] else profile.mode = query["mode"]
    }

    private fun query(params: List<Pair<String, String?>>): String {
        // Empty values are left out; such a parameter would read back as null anyway.
        val text = params.mapNotNull { (key, value) -> value?.takeIf { it.isNotEmpty() }?.let { "$key=${encode(it)}" } }
            .joinToString("&")
        return if (text.isEmpty()) "" else "?$text"
    }

    private fun addressOf(profile: ProfileItem): String {
        val server = profile.server.orEmpty()
        // An IPv6 address goes in brackets, so the port after it stays readable.
        val host = if (':' in server) "[$server]" else server
        return if (profile.serverPort.isNullOrBlank()) host else "$host:${profile.serverPort}"
    }

    private fun base64Url(text: String): String =
        // URL-safe, as a '/' of plain base64 would end the link's host part.
        Utils.encodeBase64(text).trimEnd('=').replace('+', '-').replace('/', '_')

    // A '+' stays a '+': links write spaces as %20.
    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    private fun decode(text: String): String = try {
        // URLDecoder would read a '+' as a space; a malformed escape leaves the text as it is.
        URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
        text
    }
}
