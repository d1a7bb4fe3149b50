/*
 * Checks the JSON that CoreConfig.build produces from a profile: the SOCKS inbound port, the first
 * outbound for each protocol family, and its stream, TLS and REALITY settings. Every profile
 * starts as example.org, port 443, password 'secret', so assertions on ids, passwords and
 * endpoints trace back to those values. build returns the config as a String, or null for types
 * without a config of their own.
 */
package com.ralvevik.client.service

import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreConfigTest {
    /**
     * Applies fill on top of the shared defaults, then builds.
     */
    private fun config(type: EConfigType, fill: ProfileItem.() -> Unit = {}) = CoreConfig.build(
        ProfileItem.create(type).apply {
            server = "example.org"
            serverPort = "443"
            password = "secret"
            fill()
        },
    )

    /**
     * Takes the profile's outbound as the first entry of the outbounds array. The config is
     * asserted non-null, since every type passed here builds.
     */
    private fun outbound(type: EConfigType, fill: ProfileItem.() -> Unit = {}) =
        JSONObject(config(type, fill)!!).getJSONArray("outbounds").getJSONObject(0)

    /**
     * Reads the first entry of a list under settings, such as vnext, servers or peers.
     */
    private fun JSONObject.first(key: String) = getJSONObject("settings").getJSONArray(key).getJSONObject(0)

    // Outbound of each protocol family, stream settings by security and network.
    @Test
    fun outboundPerProtocol() {
        // The inbound port follows the stored SOCKS port setting, which is read at build time.
        MmkvManager.encodeSettings("pref_socks_port", "2080")
        assertEquals(2080, JSONObject(config(EConfigType.TROJAN)!!).getJSONArray("inbounds").getJSONObject(0).getInt("port"))

        val vmess = outbound(EConfigType.VMESS) {
            // An empty echConfigList and a blank pinnedCA256 must be left out, leaving
            // allowInsecure as the only TLS key. finalMask 'mask' must add no finalmask key.
            method = "aes-128-gcm"; network = "ws"; path = "/w"; host = "cdn.org"; security = "tls"; echConfigList = ""; pinnedCA256 = " "
            finalMask = "mask"
        }
        assertEquals(listOf("allowInsecure"), vmess.getJSONObject("streamSettings").getJSONObject("tlsSettings").keys().asSequence().toList())
        assertFalse(vmess.getJSONObject("streamSettings").has("finalmask"))
        assertEquals("vmess", vmess.getString("protocol"))
        assertEquals(443, vmess.first("vnext").getInt("port"))
        assertEquals("secret", vmess.first("vnext").getJSONArray("users").getJSONObject(0).getString("id"))
        assertEquals("/w", vmess.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))

        // With reality security the stream carries realitySettings and no tlsSettings. VLESS users
        // get encryption 'none' even though no method was set.
        val vless = outbound(EConfigType.VLESS) {
            security = "reality"; publicKey = "pk"; sni = "sni.org"; network = "grpc"; serviceName = "svc"
        }
        val vlessStream = vless.getJSONObject("streamSettings")
        assertEquals("none", vless.first("vnext").getJSONArray("users").getJSONObject(0).getString("encryption"))
        assertEquals("pk", vlessStream.getJSONObject("realitySettings").getString("publicKey"))
        assertEquals("svc", vlessStream.getJSONObject("grpcSettings").getString("serviceName"))
        assertFalse(vlessStream.has("tlsSettings"))

        // alpn is split on commas into an array, so "h2, http/1.1" gives "http/1.1" at index 1.
        // verifyPeerCertByName keeps its commas as one string. The h2 network puts host into
        // httpSettings as a list.
        val trojan = outbound(EConfigType.TROJAN) {
            security = "tls"; sni = "sni.org"; alpn = "h2, http/1.1"; network = "h2"; host = "a.org"
            pinnedCA256 = "ab12"; echConfigList = "ech"; cipherSuites = "TLS_AES_128_GCM_SHA256"; verifyPeerCertByName = "a.org, b.org"
        }
        assertEquals("secret", trojan.first("servers").getString("password"))
        val tls = trojan.getJSONObject("streamSettings").getJSONObject("tlsSettings")
        assertEquals("sni.org", tls.getString("serverName"))
        assertEquals("http/1.1", tls.getJSONArray("alpn").getString(1))
        assertEquals(listOf("ab12", "a.org, b.org"), listOf(tls.getString("pinnedPeerCertSha256"), tls.getString("verifyPeerCertByName")))
        assertEquals(listOf("ech", "TLS_AES_128_GCM_SHA256"), listOf(tls.getString("echConfigList"), tls.getString("cipherSuites")))
        assertEquals("a.org", trojan.getJSONObject("streamSettings").getJSONObject("httpSettings").getJSONArray("host").getString(0))

        // Shadowsocks takes the method. SOCKS takes the user plus a tcp header type. HTTP without
        // a username gets no users entry. Hysteria2 carries the obfs password.
        assertEquals("aes-256-gcm", outbound(EConfigType.SHADOWSOCKS) { method = "aes-256-gcm" }.first("servers").getString("method"))
        val socks = outbound(EConfigType.SOCKS) { username = "user"; headerType = "http" }
        assertEquals("user", socks.first("servers").getJSONArray("users").getJSONObject(0).getString("user"))
        assertEquals("http", socks.getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").getString("type"))
        assertFalse(outbound(EConfigType.HTTP).first("servers").has("users"))
        assertEquals("obfs", outbound(EConfigType.HYSTERIA2) { obfsPassword = "obfs" }.first("servers").getString("obfsPassword"))

        // An IPv6 endpoint is bracketed before the port, giving [2001:db8::1]:443. A
        // comma-separated local address becomes a two-entry address array. WireGuard has no
        // streamSettings.
        val wireguard = outbound(EConfigType.WIREGUARD) { server = "2001:db8::1"; publicKey = "peer"; localAddress = "10.0.0.2/32, fd00::2/128" }
        assertEquals("[2001:db8::1]:443", wireguard.first("peers").getString("endpoint"))
        assertEquals(2, wireguard.getJSONObject("settings").getJSONArray("address").length())
        assertFalse(wireguard.has("streamSettings"))
        // AmneziaWG's junkPacketCount goes under settings as the string value of 'jc'.
        assertEquals("4", outbound(EConfigType.AMNEZIAWG) { junkPacketCount = "4" }.getJSONObject("settings").getString("jc"))

        // Custom profiles return their stored config text unchanged. Policy groups and proxy
        // chains build nothing and give null.
        assertEquals("{}", config(EConfigType.CUSTOM) { customConfig = "{}" })
        assertNull(config(EConfigType.POLICYGROUP))
        assertNull(config(EConfigType.PROXYCHAIN))
    }
}
