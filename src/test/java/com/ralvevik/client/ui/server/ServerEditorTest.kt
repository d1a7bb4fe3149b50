/*
 * Tests the server editor activities: the full trip from the main screen's Add menu into an editor
 * and back, refused saves, which fields each type keeps, and gRPC and REALITY fields reaching
 * CoreConfig and share links. An editor is started either from the intent the main screen recorded
 * (inEditor, which reads it from main) or directly through open with guid and createConfigType
 * extras. save clicks Save and then closed, which requires the activity to be finishing before it
 * closes the scenario.
 */
package com.ralvevik.client.ui.server

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.fmt.ShareLinks
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.service.CoreConfig
import com.ralvevik.client.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ServerEditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by startMain; inEditor reads the main screen's started intents from it, so the
     * round-trip tests call startMain first.
     */
    private lateinit var main: Activity

    /**
     * Marks the first run done and points the release and IP URLs at a local server with no routes
     * before MainActivity starts.
     */
    private fun startMain() {
        val local = TestSupport.httpServer(emptyMap())
        MmkvManager.encodeSettings("pref_first_run_done", true)
        MmkvManager.encodeSettings("pref_update_check_url", "$local/update")
        MmkvManager.encodeSettings("pref_ip_api_url", "$local/{ip}")
        ActivityScenario.launch(MainActivity::class.java).onActivity { main = it }
    }

    private fun field(text: String) = compose.onNode(hasText(text) and hasSetTextAction())

    /**
     * Does not scroll first, so a field that is not composed yet needs a scroll beforehand, as
     * grpcTransportFields does for the ML-DSA-65 field.
     */
    private fun fill(values: Map<String, String>) = values.forEach { (label, value) -> field(label).performTextReplacement(value) }

    private fun launch(intent: Intent) = ActivityScenario.launch<Activity>(intent)

    private val ActivityScenario<Activity>.activity: Activity
        get() { lateinit var activity: Activity; onActivity { activity = it }; return activity }

    private fun save(scenario: ActivityScenario<Activity>) {
        compose.onNodeWithContentDescription("Save").performClick()
        closed(scenario)
    }

    private fun closed(scenario: ActivityScenario<Activity>) {
        compose.waitForIdle()
        assertTrue(scenario.activity.isFinishing)
        scenario.close()
    }

    /** Runs the editor that the main screen started on [block]. */
    private fun inEditor(block: (ActivityScenario<Activity>) -> Unit): Intent {
        // nextStartedActivity consumes the recorded intent, so each call handles the editor
        // started most recently.
        val intent = shadowOf(main).nextStartedActivity
        block(launch(intent))
        return intent
    }

    /**
     * With expected false, it waits for the text to disappear.
     */
    private fun shown(text: String, expected: Boolean = true) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == expected }

    /** From the import menu into the entry's editor: make, save, reopen with its values, change, save, delete. */
    private fun roundTrip(menu: String, type: EConfigType, values: Map<String, String>, check: (ProfileItem) -> Unit) {
        // The remarks come from the type name, for example "vmess-1" that is then renamed
        // "vmess-2".
        val name = type.name.lowercase()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText(menu).performClick()
        inEditor {
            fill(mapOf("Remarks" to "$name-1", "Address" to "127.0.0.1") + values)
            save(it)
        }
        val guid = MmkvManager.decodeServerList(MmkvManager.DEFAULT_SUBSCRIPTION_ID).single()
        check(MmkvManager.decodeServerConfig(guid)!!)
        shown("$name-1")
        compose.onAllNodesWithContentDescription("Edit").onLast().performClick()
        val edited = inEditor {
            (values.values + "$name-1").forEach { field(it).assertExists() }
            field("$name-1").performTextReplacement("$name-2")
            save(it)
        }
        // The edit intent must carry the guid of the saved server, so the save updates that server
        // and adds no new one.
        assertEquals(guid, edited.getStringExtra("guid"))
        MmkvManager.decodeServerConfig(guid)!!.let { assertEquals("$name-2", it.remarks); check(it) }
        shown("$name-2")
        compose.onAllNodesWithContentDescription("Edit").onLast().performClick()
        inEditor {
            compose.onNodeWithContentDescription("Delete").performClick()
            // Deleting asks for confirmation first.
            compose.onNodeWithText("OK").performClick()
            closed(it)
        }
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
        shown("$name-2", false)
    }

    // The ServerScreen editor; perTypeFields checks what each type keeps
    @Test
    fun serverActivityRoundTrip() {
        startMain()
        roundTrip("Type manually [VMess]", EConfigType.VMESS, mapOf("ID" to "v-vmess")) {
            // VMess's "ID" field is stored as password.
            assertEquals(listOf(EConfigType.VMESS, "127.0.0.1", "v-vmess"), listOf(it.configType, it.server, it.password))
        }
    }

    @Test
    fun anytls() {
        startMain()
        roundTrip("Type manually [AnyTLS]", EConfigType.ANYTLS, mapOf("Password" to "v-anytls")) {
            assertEquals("v-anytls", it.password)
            // AnyTLS is saved with security "tls" although no TLS value was entered.
            assertEquals("tls", it.security)
        }
    }

    @Test
    fun amneziawg() {
        startMain()
        val values = mapOf("Secret key" to "k-awg", "Junk packet count" to "4", "Transport packet header" to "h-awg")
        roundTrip("Type manually [AmneziaWG]", EConfigType.AMNEZIAWG, values) {
            assertEquals(listOf("k-awg", "4", "h-awg"), listOf(it.secretKey, it.junkPacketCount, it.transportPacketJunkHeader))
        }
    }

    /**
     * Starts the editor class directly with the guid and the type's value as extras.
     */
    private fun open(editor: Class<*>, type: EConfigType, guid: String = "") = launch(
        Intent(ApplicationProvider.getApplicationContext(), editor).putExtra("guid", guid).putExtra("createConfigType", type.value),
    )

    /**
     * The toast names the field that is refused, and the editor must stay open.
     */
    private fun saveRefused(message: String, scenario: ActivityScenario<Activity>) {
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitForIdle()
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        assertFalse(scenario.activity.isFinishing)
    }

    // Save checks: blank address, bad port, AnyTLS without a password; Hysteria2 without a port is kept.
    @Test
    fun saveChecks() {
        val vmess = open(ServerActivity::class.java, EConfigType.VMESS)
        // A blank address is refused first, then a port of 0.
        saveRefused("Address", vmess)
        field("Address").performTextReplacement("127.0.0.1")
        field("Port").performTextReplacement("0")
        saveRefused("Port", vmess)
        vmess.close()
        val anytls = open(ServerAnytlsActivity::class.java, EConfigType.ANYTLS)
        field("Address").performTextReplacement("127.0.0.1")
        saveRefused("Password", anytls)
        anytls.close()
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
        // A Hysteria2 server with a blank port is saved with the port still blank.
        val guid = MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.HYSTERIA2).apply { server = "h"; serverPort = "" })
        save(open(ServerActivity::class.java, EConfigType.HYSTERIA2, guid))
        assertEquals("", MmkvManager.decodeServerConfig(guid)!!.serverPort)
    }

    // Per-type fields kept on save, by the ServerScreen (buildProfileItem) and by ServerUiState.toProfileItem.
    @Test
    fun perTypeFields() {
        // The eight entries follow the field order read below; null means the type cleared that
        // field, for example SOCKS keeps only username, publicKey and browserDialerMode.
        val cases = mapOf(
            EConfigType.VLESS to listOf("m", "f", null, null, "k", null, null, "auto"),
            EConfigType.SOCKS to listOf(null, null, "u", null, "k", null, null, "auto"),
            EConfigType.WIREGUARD to listOf(null, null, null, "s", "k", null, null, "auto"),
            EConfigType.HYSTERIA2 to listOf(null, null, null, null, "k", "o", "b", "auto"),
            EConfigType.VMESS to listOf("m", null, null, null, null, null, null, null),
        )
        for ((type, expected) in cases) {
            val full = ProfileItem.create(type).apply {
                server = "h"; serverPort = "1"; method = "m"; flow = "f"; username = "u"; secretKey = "s"; publicKey = "k"
                obfsPassword = "o"; bandwidthUp = "b"; browserDialerMode = "auto"
                // VMess gets tcp and tls in place of ws and reality.
                network = if (type == EConfigType.VMESS) "tcp" else "ws"
                security = if (type == EConfigType.VMESS) "tls" else "reality"
            }
            val guid = MmkvManager.encodeServerConfig("", full)
            save(open(ServerActivity::class.java, type, guid))
            // The screen's saved profile and ServerUiState.from(full).toProfileItem(full) must
            // keep the same fields.
            for (saved in listOf(MmkvManager.decodeServerConfig(guid)!!, ServerUiState.from(full).toProfileItem(full))) {
                val fields = saved.run { listOf(method, flow, username, secretKey, publicKey, obfsPassword, bandwidthUp, browserDialerMode) }
                assertEquals("$type", expected, fields)
            }
        }
    }

    // gRPC's mode, authority and service name, with REALITY's ML-DSA-65 key and the final mask, reach the core config and the share link; the link reopens with them.
    @Test
    fun grpcTransportFields() {
        val editor = open(ServerActivity::class.java, EConfigType.VLESS)
        field("Address").performTextReplacement("127.0.0.1")
        listOf("Network" to "grpc", "gRPC mode" to "multi", "TLS" to "reality").forEach { (label, option) ->
            compose.onNode(hasText(label) and hasClickAction()).performClick()
            compose.onNodeWithText(option).performClick()
        }
        fill(mapOf("ID" to "id1", "gRPC authority" to "auth1", "Service name" to "svc1", "Final mask" to """{"udp":[]}"""))
        // Scrolls the scrollable container until the ML-DSA-65 field is composed, so fill can find
        // it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("ML-DSA-65 verify"))
        fill(mapOf("ML-DSA-65 verify" to "mv1"))
        save(editor)
        val saved = MmkvManager.decodeServerConfig(MmkvManager.decodeAllServerList().single())!!
        // The settings checked are the streamSettings of the first outbound in the built core
        // config.
        val stream = JSONObject(CoreConfig.build(saved)!!).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        val grpc = stream.getJSONObject("grpcSettings")
        // The "multi" mode becomes multiMode true.
        assertEquals(listOf("svc1", "auth1", true), listOf(grpc.get("serviceName"), grpc.get("authority"), grpc.get("multiMode")))
        // The two REALITY and mask fields reach the core too.
        assertEquals("mv1", stream.getJSONObject("realitySettings").get("mldsa65Verify"))
        assertEquals(0, stream.getJSONObject("finalmask").getJSONArray("udp").length())
        val link = ShareLinks.toUri(saved)!!
        // The link is also the failure message, so a mismatch shows the whole link.
        assertTrue(link, "serviceName=svc1&authority=auth1&mode=multi" in link)
        // Parses the link into a new stored server and opens it; its fields must show the gRPC
        // values again.
        open(ServerActivity::class.java, EConfigType.VLESS, MmkvManager.encodeServerConfig("", ShareLinks.parse(link)!!))
        listOf("gRPC mode" to "multi", "gRPC authority" to "auth1", "Service name" to "svc1").forEach { (label, value) ->
            compose.onNode(hasText(label) and hasText(value)).assertExists()
        }
    }
}
