/*
 * Drives the ServerAetherActivity editor through Compose: save checks that refuse with a toast,
 * choices picked from drop-down fields, and the identity panel's new key, endpoint scan and key
 * reset. Text fields are found by their label together with a set-text action, and the helpers
 * scroll to a node before acting on it.
 */
package com.ralvevik.client.ui.server

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.core.aether.AetherIdentityManager
import com.ralvevik.client.enums.AetherProtocol
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A 1600 dp tall screen for the long form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ServerAetherActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matching a label together with a set-text action picks the editable field and not other text
     * nodes that show the same words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun fill(vararg values: Pair<String, String>) = values.forEach { (label, value) -> field(label).performScrollTo().performTextReplacement(value) }

    /**
     * Opens the drop-down field labelled label, then clicks the option in the list it shows.
     */
    private fun pick(label: String, option: String) {
        click(label)
        compose.onNodeWithText(option).performClick()
    }

    /**
     * The refusal is read from the latest toast.
     */
    private fun refused(message: String) {
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitForIdle()
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }

    private fun click(label: String) = compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    /**
     * Waits up to 10 seconds for any node whose text contains text, and fails after that.
     */
    private fun shown(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // Save checks, then save (MainScreenTest covers the import menu's Aether entry)
    @Test
    fun editorChecksAndSaves() {
        ActivityScenario.launch(ServerAetherActivity::class.java).use { editor ->
            fill("Remarks" to "aether-1", "Address" to "127.0.0.1", "Port" to "2408", "Custom command" to "--mtu 'x")
            refused("Invalid custom command")
            fill("Custom command" to "--mtu 1280")
            pick("Tor", "reverse")
            // Choosing "reverse" shows the hint on screen first, and Save is refused with the same
            // words.
            shown("Reverse mode needs MASQUE")
            refused("Reverse mode needs MASQUE")
            pick("Tor", "chain")
            // 70000 is above the highest TCP port, 65535.
            fill("Listen port" to "70000")
            refused("Invalid listen port")
            // The exit location entered as "de" is stored as "DE", as the saved list below shows.
            fill("Listen port" to "40123", "Exit location" to "de", "Public key" to "peer-key")
            compose.onNodeWithContentDescription("Save").performClick()
            compose.waitForIdle()
            // The activity finishes only when the save goes through.
            editor.onActivity { assertTrue(it.isFinishing) }
        }
        // single requires exactly one saved server in the default group.
        val saved = MmkvManager.decodeServerConfig(MmkvManager.decodeServerList(MmkvManager.DEFAULT_SUBSCRIPTION_ID).single())!!
        assertEquals(
            listOf(EConfigType.AETHER, "aether-1", "2408", "chain", "40123", "DE", "--mtu 1280", "peer-key"),
            with(saved) { listOf(configType, remarks, serverPort, aetherTor, aetherListenPort, aetherExitLoc, aetherCommand, publicKey) },
        )
    }

    // Identity, renew the key, scan endpoints listening here, reset the key
    @Test
    fun renewScanAndResetIdentity() {
        val open = TestSupport.openPort()
        val closed = TestSupport.closedPort()
        // The list mixes a closed port, an open port and the entry "bad" that cannot be read, with
        // and without a space after the comma.
        MmkvManager.encodeSettings("pref_aether_endpoints", "127.0.0.1:$closed, 127.0.0.1:$open,bad")
        ActivityScenario.launch(ServerAetherActivity::class.java).use {
            compose.onNodeWithText("No identity yet").assertExists()
            compose.onNodeWithText("Scan needs a key").assertExists()
            click("New key")
            shown("Key ready")
            // The identity is read from AetherIdentityManager, so the device ID and IPv4 shown can
            // be compared with it.
            val identity = AetherIdentityManager.status(ApplicationProvider.getApplicationContext(), AetherProtocol.WG).primary!!
            listOf("Generating a key pair for wg", "Device ${identity.deviceId}", identity.ipv4).forEach { shown(it) }
            click("Scan")
            // The scan must choose the open endpoint as best, skip "bad" and report no answer from
            // the closed port.
            shown("Best 127.0.0.1:$open")
            listOf("Skipping bad", "127.0.0.1:$closed no answer").forEach { shown(it) }
            // The chosen endpoint is written into the Port and Address fields.
            TestSupport.awaitMain {
                compose.onAllNodes(hasText("Port") and hasText("$open") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasText("Address") and hasText("127.0.0.1") and hasSetTextAction()).assertExists()
            click("Reset key")
            shown("No identity yet")
        }
    }
}
