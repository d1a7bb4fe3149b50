/*
 * Runs a loopback TLS server with a throwaway RSA key made by the JDK's keytool, stores a Trojan
 * profile that points at it, and drives ServerActivity's Fetch button. The first fetch must show a
 * success toast and put the server certificate's SHA-256 into a text field. The test then types
 * peer names and a closed port, and a second fetch must show a failure toast. After saving, the
 * core config built from the stored profile must still carry the hash from the first fetch and the
 * names exactly as typed, so the failed fetch must not overwrite the pinned value.
 */
package com.ralvevik.client.ui.server

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.service.CoreConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ServerFetchCaTest {
    /**
     * The rule starts no activity itself; it finds the Compose content of whatever
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    // Fetch the pinned CA SHA-256 from a local TLS server; a closed port fails; both reach the core config.
    @Test
    fun fetchPinnedCa() {
        // Only a unique path is wanted: the file is deleted so that keytool creates the keystore
        // there itself.
        val store = File.createTempFile("tls", ".p12").apply { delete() }
        // Uses keytool from the running JDK, with -dname so that it does not prompt, and waitFor
        // so that the keystore exists before it is loaded below.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "t", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        // The store holds a single key entry, "t", so this key and its certificate are what the
        // server presents.
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers
        // Port 0 lets the OS pick a free port, read back later through localPort, and the socket
        // is bound to loopback only.
        val tls = SSLContext.getInstance("TLS").apply { init(managers, null, null) }.serverSocketFactory
            .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // The daemon thread cannot keep the JVM alive. It finishes each handshake so that the
        // client can read the certificate, and handshake errors from clients that hang up early
        // are swallowed.
        thread(isDaemon = true) { while (true) (tls.accept() as SSLSocket).use { runCatching { it.startHandshake() } } }
        // The expected value is the SHA-256 of the certificate's DER encoding as lowercase hex
        // with no separators, so a byte 0x0a becomes "0a".
        val sha256 = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("t").encoded).joinToString("") { "%02x".format(it) }
        // The returned guid is passed to ServerActivity as its "guid" extra so that the screen
        // edits this profile.
        val guid = MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.TROJAN).apply {
            server = "127.0.0.1"; serverPort = "${tls.localPort}"; password = "p"; security = "tls"
        })
        val scenario = ActivityScenario.launch<ServerActivity>(Intent(ApplicationProvider.getApplicationContext(), ServerActivity::class.java).putExtra("guid", guid))
        compose.onNodeWithText("Fetch").performClick()
        // The fetch completes off the main thread, so the test polls until the latest toast
        // reports the result.
        TestSupport.awaitMain { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Certificate SHA-256 fetched" }
        // hasSetTextAction limits the match to editable fields, so the hash must be the field's
        // content and not some other label.
        compose.onNode(hasSetTextAction() and hasText(sha256)).assertExists()
        compose.onNode(hasSetTextAction() and hasText("Verify peer cert by name")).performTextReplacement("ed.local, alt.ed.local")
        // A port with nothing listening makes the connection fail, which leads to the failure
        // toast.
        compose.onNode(hasSetTextAction() and hasText("Port")).performTextReplacement("${TestSupport.closedPort()}")
        compose.onNodeWithText("Fetch").performClick()
        TestSupport.awaitMain { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Failed to fetch certificate SHA-256" }
        // Saved, the fetched SHA-256 and the names reach the core under its keys, as typed.
        compose.onNodeWithContentDescription("Save").performClick()
        // The first outbound is the profile's own, and its tlsSettings is where the pin and the
        // names must end up.
        val tlsSettings = JSONObject(CoreConfig.build(MmkvManager.decodeServerConfig(guid)!!)!!).getJSONArray("outbounds")
            .getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tlsSettings")
        // verifyPeerCertByName must be the raw comma-separated string, not one split into a list.
        assertEquals(listOf(sha256, "ed.local, alt.ed.local"), listOf("pinnedPeerCertSha256", "verifyPeerCertByName").map { tlsSettings.get(it) })
        scenario.close()
    }
}
