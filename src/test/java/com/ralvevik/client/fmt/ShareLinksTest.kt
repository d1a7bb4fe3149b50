/*
 * Round-trips a profile of every link type through ShareLinks.toUri and ShareLinks.parse, and
 * checks that malformed or foreign strings parse to null. The profile helper fixes remarks,
 * address and port, so each case sets only the fields its link format carries. The remarks contain
 * a space, '#' and '+' to exercise fragment encoding. The parsed copy's addedTime is reset to zero
 * before comparing, so the timestamp never causes a mismatch.
 */
package com.ralvevik.client.fmt

import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinksTest {
    private fun profile(type: EConfigType, setup: ProfileItem.() -> Unit) = ProfileItem.create(type).apply {
        remarks = "${type.name} #1 +x"
        server = "1.2.3.4"
        serverPort = "443"
        addedTime = 0
        setup()
    }

    @Test
    fun everyLinkTypeReadsBackWhatItWrote() {
        // A shared TLS block, applied inside the Trojan case by calling tls().
        val tls: ProfileItem.() -> Unit = { security = "tls"; sni = "sni.example"; network = "tcp" }
        // Secrets hold '@', ':', '/', '#', '+', '?' and '=' so each format's escaping or base64 is
        // checked. The Trojan case uses an IPv6 host, which a URI must bracket. The VMess variants
        // cover ws, grpc, xhttp and kcp transport fields.
        val profiles = listOf(
            profile(EConfigType.VMESS) {
                password = "b831381d-6324-4d53-ad4f-8cda48b30811"; method = "auto"; network = "ws"
                host = "cdn.example"; path = "/ws?ed=2048"; security = "tls"; sni = "sni.example"; fingerPrint = "chrome"
            },
            profile(EConfigType.VLESS) {
                password = "b831381d-6324-4d53-ad4f-8cda48b30811"; method = "none"; flow = "xtls-rprx-vision"
                security = "reality"; sni = "sni.example"; publicKey = "pbk"; shortId = "ab"; spiderX = "/"; network = "grpc"
                serviceName = "svc"; mode = "multi"
            },
            profile(EConfigType.VMESS) { password = "id"; method = "auto"; network = "grpc"; mode = "multi"; authority = "a"; serviceName = "s" },
            profile(EConfigType.VMESS) { password = "id"; method = "auto"; network = "xhttp"; xhttpMode = "packet-up"; path = "/x" },
            profile(EConfigType.VMESS) { password = "id"; method = "auto"; network = "kcp"; headerType = "srtp"; seed = "sd" },
            profile(EConfigType.SHADOWSOCKS) { method = "aes-256-gcm"; password = "p@ss:w/rd#" },
            profile(EConfigType.SOCKS) { username = "user"; password = "pa:ss" },
            profile(EConfigType.HTTP) { username = "user"; password = "pass" },
            profile(EConfigType.TROJAN) { server = "2001:db8::1"; password = "secret@1"; tls(); network = "kcp"; seed = "sd" },
            profile(EConfigType.WIREGUARD) {
                secretKey = "aGRdpQ9+k83urRS/Md0j="; publicKey = "cHViL2tleQ=="; localAddress = "10.0.0.2/32"
                reserved = "1,2,3"; mtu = 1420
            },
            profile(EConfigType.HYSTERIA2) {
                password = "pw"; sni = "sni.example"; insecure = true; obfsPassword = "ob"; portHopping = "20000-30000"
                bandwidthUp = "10"; bandwidthDown = "50"
            },
            profile(EConfigType.ANYTLS) { password = "pw"; security = "tls"; sni = "sni.example"; insecure = false },
        )
        // The link itself is the assertion message, so a failure shows which encoding did not read
        // back.
        profiles.forEach { original ->
            val link = ShareLinks.toUri(original)!!
            assertEquals(link, original, ShareLinks.parse(link)?.copy(addedTime = 0))
        }
        // Aether profiles have no share link, so toUri must give null for them.
        assertNull(ShareLinks.toUri(profile(EConfigType.AETHER) {}))
    }

    @Test
    fun garbageIsNoLink() {
        // Covers empty input, a missing user or host, bad base64, an empty VMess JSON object, a
        // port above 65535, a missing port, an unknown scheme and plain web URLs; none may become
        // a profile.
        listOf(
            "", "hello", "vless://", "vless://@host:443", "vmess://not-base64!", "vmess://e30=", "ss://abc",
            "trojan://pw@host:99999", "socks://host", "unknown://pw@host:1", "http://example.com/sub", "https://h:1",
        ).forEach { assertNull(it, ShareLinks.parse(it)) }
    }
}
