/*
 * Drives MainActivity through connect, delay test, restart, disconnect and a real delay run over
 * all servers, with CoreService hosted by hand. The seed rule runs before the compose rule
 * launches the activity, so settings and three VLESS servers exist when the screen first loads.
 * The update, IP lookup and delay test URLs point at a local server. Only /204 is routed there, so
 * any other path answers 404.
 */
package com.ralvevik.client.service

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.ui.main.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The controller of the service currently hosted, kept so a later stop can destroy it.
     */
    private var service: ServiceController<CoreService>? = null
    private var base = ""
    /**
     * base is the local server's address. far is the guid of the server stored under a separate
     * subscription.
     */
    private var far = ""

    /**
     * Order 0, so data is seeded before the order-1 activity rule starts the screen.
     */
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() {
            base = TestSupport.httpServer(mapOf("/204" to (204 to "")))
            MmkvManager.encodeSettings("pref_first_run_done", true)
            MmkvManager.encodeSettings("pref_update_check_url", "$base/none")
            MmkvManager.encodeSettings("pref_ip_api_url", "$base/none/{ip}")
            MmkvManager.encodeSettings("pref_delay_test_url", "$base/204")
            // A closed port, so the core can bind its SOCKS inbound there.
            MmkvManager.encodeSettings("pref_socks_port", TestSupport.closedPort().toString())
            // 'good' points at a listening port and 'bad' at a closed one. 'far' lives in its own
            // subscription and is checked at the end for a stored delay.
            server("good", TestSupport.openPort())
            server("bad", TestSupport.closedPort())
            far = server("far", TestSupport.openPort(), MmkvManager.encodeSubscription("", SubscriptionItem("Feed", "")))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Stores a loopback VLESS profile in the given subscription and returns its guid.
     */
    private fun server(remarks: String, port: Int, subId: String = MmkvManager.DEFAULT_SUBSCRIPTION_ID) = MmkvManager.encodeServerConfig(
        "",
        ProfileItem.create(EConfigType.VLESS).apply {
            this.remarks = remarks
            subscriptionId = subId
            server = "127.0.0.1"
            serverPort = port.toString()
            password = "id"
        },
    )

    /** Does what the system does with the service the app starts or stops. */
    private fun host() {
        // The stop is handled before the start, so a restart (which does both) destroys the old
        // service before building the new one.
        if (shadowOf(app).nextStoppedService != null) service?.destroy()
        shadowOf(app).nextStartedService?.let { service = Robolectric.buildService(CoreService::class.java, it).create().startCommand(0, 1) }
    }

    /**
     * Waits up to ten seconds until matching nodes exist, or, with present false, until none
     * remain.
     */
    private fun await(matcher: SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    private fun menu(item: String) {
        compose.onAllNodes(hasContentDescription("More")).onLast().performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun connectTestRestartDisconnectAndRealPing() {
        compose.onNodeWithContentDescription("Start").performClick()
        host()
        await(hasContentDescription("Stop"))
        // The speed line appearing shows the service is up and reporting traffic.
        await(hasText("↑ 0 B/s", true))
        // Tapping 'good' while connected runs a delay test through the connection.
        compose.onAllNodes(hasText("good") and hasClickAction()).onLast().performClick()
        await(hasText("Connected, delay", true))
        await(hasText("↑", true) and !hasText("↓ 0 B/s", true))
        // Pointing the test URL at an unrouted path makes the retry report HTTP 404.
        MmkvManager.encodeSettings("pref_delay_test_url", "$base/none")
        compose.onNode(hasText("Connected, delay", true) and hasClickAction()).performClick()
        await(hasText("Test failed: HTTP 404"))

        // Restart stops the service at once. It runs again only after host() builds the restarted
        // service.
        menu("Restart service")
        assertFalse(CoreServiceManager.isRunning())
        host()
        compose.waitUntil(10_000) { CoreServiceManager.isRunning() }
        compose.onNodeWithContentDescription("Stop").performClick()
        host()
        await(hasText("Not connected"))
        assertFalse(CoreServiceManager.isRunning())

        // 'bad' is picked from the unmerged tree and started; its closed port makes the screen
        // report it unreachable.
        compose.onNodeWithText("bad", useUnmergedTree = true).performClick()
        compose.onNodeWithContentDescription("Start").performClick()
        host()
        await(hasText("unreachable", true))

        // The real delay run covers every server. 'bad' shows Failure, reachable ones show a time
        // in ms, and the result for 'far' is stored in its affiliation info.
        menu("Real delay all servers")
        await(hasText("Failure"))
        await(hasText(" ms", true))
        compose.waitUntil(10_000) { (MmkvManager.decodeServerAffiliationInfo(far)?.testDelayMillis ?: 0L) > 0L }
    }
}
