/*
 * Drives MainActivity's main screen under Robolectric with a Compose test rule. Each test seeds
 * servers, subscriptions and settings straight into MmkvManager, acts through the overflow menu,
 * the server cards or the subscription bar, and then checks both what is on screen and what
 * storage holds. Every test stores its data first and calls launch last, because launch points the
 * release check and the IP look-up at a local HTTP server before the activity starts. All waiting
 * goes through until, which repeats waitForIdle and the check for up to 15 seconds, so test
 * rounds, fetches and look-ups can finish before the assertions run.
 */
package com.ralvevik.client.ui.main

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.service.CoreService
import com.ralvevik.client.util.GeoIPResolver
import com.ralvevik.client.util.Utils
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Runs on Robolectric with a 411 by 891 dp screen, so the card positions that y reads are laid out
 * at that size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainTestsAndUpdatesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The group that server uses when no subId is given; decodeServerList(default) returns that
     * group's stored order.
     */
    private val default = MmkvManager.DEFAULT_SUBSCRIPTION_ID
    /**
     * Set by launch and closed by closeScreen after every test, so every test must call launch or
     * the lateinit read throws.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeScreen() = scenario.close()

    @Test
    fun testAllMarksFailuresAndSortsByDelay() { // with the automatic sort
        // The closed port must end as "Failure" and the open one with a delay in ms, drawn above
        // the closed card and stored first.
        val closed = server("closed", TestSupport.closedPort())
        val open = server("open", TestSupport.openPort())
        launch()
        menu("Ping all servers")
        // A smaller y is higher on screen, so this holds once the automatic sort has put the open
        // server first.
        until { shown("Failure") && shown(" ms", substring = true) && y("open") < y("closed") }
        assertEquals(listOf(open, closed), MmkvManager.decodeServerList(default))
    }

    @Test
    fun pingSelectedSubscriptionTestsOnlyItsGroup() {
        // The server in the default group must keep 0, which delay returns when no result is
        // stored, while the Feed group's two servers get a positive and a negative delay.
        val other = server("other", TestSupport.openPort())
        val feed = subscription("Feed", "")
        val up = server("up", TestSupport.openPort(), feed)
        val down = server("down", TestSupport.closedPort(), feed)
        launch()
        selectTab("Feed (2)", feed)
        menu("Ping selected subscription")
        until { shown("Failure") && shown(" ms", substring = true) }
        assertTrue(delay(up) > 0 && delay(down) < 0)
        assertEquals(0L, delay(other))
    }

    @Test
    fun testOneServerFromItsCard() {
        val first = server("first", TestSupport.openPort())
        val second = server("second", TestSupport.closedPort())
        launch()
        until { shown("second") }
        // The Test buttons come in card order, so index 1 belongs to "second", the server stored
        // second; a failure is stored as -1 and "first" stays untested.
        compose.onAllNodesWithContentDescription("Test")[1].performClick()
        until { shown("Failure") }
        assertEquals(-1L, delay(second))
        assertEquals(0L, delay(first))
    }

    @Test
    fun sortByTestResultsPutsFastestFirstAndFailedLast() {
        // Ports 1 to 4 are never contacted; the results are stored ahead of time, and "untested"
        // gets none because server skips a delay of 0.
        val failed = server("failed", 1, delay = -1)
        val slow = server("slow", 2, delay = 300)
        val untested = server("untested", 3)
        val fast = server("fast", 4, delay = 100)
        launch()
        until { shown("fast") }
        menu("Sort by test results")
        until { y("fast") < y("slow") && y("slow") < y("failed") }
        // The stored order puts positive delays in ascending order (100 before 300), then the
        // failure, then the untested server, which the on-screen check leaves out.
        assertEquals(listOf(fast, slow, failed, untested), MmkvManager.decodeServerList(default))
    }

    @Test
    fun afterATestRoundInvalidServersGoAndTheFastestConnects() { // pref_auto_remove_invalid_after_test, pref_auto_connect_fastest
        server("closed", TestSupport.closedPort())
        val open = server("open", TestSupport.openPort())
        // A group that is not shown: "Ping all servers" tests and cleans every group.
        server("closed elsewhere", TestSupport.closedPort(), subscription("Other", ""))
        launch(settings = mapOf("pref_auto_remove_invalid_after_test" to true, "pref_auto_connect_fastest" to true))
        menu("Ping all servers")
        // A server list of only open shows that the closed servers are gone from both groups, and
        // the fastest one is selected.
        until { MmkvManager.getSelectServer() == open && MmkvManager.decodeAllServerList() == listOf(open) }
        until { !shown("closed") }
        // nextStartedService consumes the recorded intent; connecting to the fastest server must
        // have started CoreService.
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun updateAllSubscriptionsImportsThemAndTestsTheServers() { // a URL that answers 404 and a bad port
        val port = TestSupport.openPort()
        // "/one" answers two plain links and "/two" one base64 link; "/gone" has no route. That
        // gives 2 fetched feeds, 2 failures and 2 + 1 = 3 configs in the toast.
        val base = TestSupport.httpServer(
            mapOf(
                "/one" to (200 to "socks://127.0.0.1:$port#s1\nsocks://127.0.0.1:$port#s2"),
                "/two" to (200 to Utils.encodeBase64("socks://127.0.0.1:$port#s3")),
            ),
        )
        // A port out of range fails its own fetch only, and the ones listed after it are still updated.
        listOf("One" to "$base/one", "Bad port" to "http://127.0.0.1:99999/feed", "Two" to "$base/two", "Gone" to "$base/gone")
            .forEach { subscription(it.first, it.second) }
        // The same local server also gets the release and IP requests, which match no route here.
        launch(base, mapOf("pref_auto_test_after_update_subscription" to true))
        menu("Update subscriptions")
        until { ShadowToast.getTextOfLatestToast() == "Subscriptions: 2 updated, 2 failed, 3 configs" }
        // Only two delay labels must be on screen, while storage must show a positive delay for
        // all three imported servers.
        until { shown("One (2)") && shown("Two (1)") && compose.onAllNodesWithText(" ms", substring = true).fetchSemanticsNodes().size == 2 }
        assertTrue(MmkvManager.decodeAllServerList().all { delay(it) > 0 })
    }

    @Test
    fun subscriptionBarUpdatesPingsCopiesAndRemovesItsGroup() {
        val port = TestSupport.openPort()
        val base = TestSupport.httpServer(mapOf("/feed" to (200 to "socks://127.0.0.1:$port#f1\nsocks://127.0.0.1:$port#f2")))
        val feed = subscription("Feed", "$base/feed")
        launch(base)
        // A tab's label carries its server count: "(0)" before the feed is fetched and "(2)"
        // after.
        selectTab("Feed (0)", feed)
        clickShown("Update subscriptions")
        until { ShadowToast.getTextOfLatestToast() == "Subscriptions: 1 updated, 0 failed, 2 configs" }
        // Read after the toast, from the stored lastUpdated and formatted the same way, so the
        // text compared is the one the bar must show.
        val updated = Utils.formatTimestamp(MmkvManager.decodeSubscription(feed)!!.lastUpdated)
        until { shown("Feed (2)") }
        until { shown(updated) }
        clickShown("Ping selected subscription")
        until { MmkvManager.decodeServerList(feed).all { delay(it) > 0 } }
        clickShown("Copy to clipboard")
        until { Utils.getClipboard(app) == "$base/feed" }
        clickShown("Remove")
        // Matching "Feed (" as a substring finds the tab at any count, so the check holds only
        // once the tab is gone.
        until { !shown("Feed (", substring = true) }
        assertNull(MmkvManager.decodeSubscription(feed))
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
    }

    @Test
    fun updateBannerOpensTheReleaseAndStaysDismissedForThatVersion() {
        // Counts requests to "/release" through the server's hook, which sees every request before
        // it is answered.
        val checks = AtomicInteger()
        val release = """{"tag_name":"v2.0.0","html_url":"https://example.org/releases/2.0.0"}"""
        val base = TestSupport.httpServer(mapOf("/release" to (200 to release))) {
            if (it.requestURI.path == "/release") checks.incrementAndGet()
        }
        launch(base)
        until { shown("Update available") && shown("v2.0.0") }
        compose.onNodeWithText("Update now").performClick()
        // Clicking "Update now" must start an ACTION_VIEW intent for the release's html_url.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/releases/2.0.0", opened.action to opened.dataString)
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("Update available").assertDoesNotExist()
        scenario.close()
        // The restart runs the release check again, which makes the count reach 2, but the tag
        // dismissed earlier must not bring the banner back.
        launch(base)
        // The check at start has ended once only the model's two endless collectors are left.
        until { checks.get() == 2 && model().viewModelScope.coroutineContext.job.children.count() == 2 }
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test
    fun countriesShowAtStartAndBeforeATestRoundAtMostEvery30Minutes() { // a look-up that answers 404
        // Keys are the last part of each host. The answers show a plain code in lower or upper
        // case and a JSON countryCode, shown as "DE" and "FR"; the host ending in 5 has no route.
        val countries = mapOf(3 to "de", 4 to """{"countryCode":"FR"}""", 6 to "NL", 7 to "SE")
        val routes = countries.entries.associate { "/127.0.0.${it.key}" to (200 to it.value) }.toMutableMap()
        val asked = AtomicInteger()
        // asked counts the look-ups of the host ending in 3 only.
        val base = TestSupport.httpServer(routes) { if (it.requestURI.path == "/127.0.0.3") asked.incrementAndGet() }
        // The port plays no part here, since the look-up goes by host.
        server("de", 1, host = "127.0.0.3")
        server("fr", 1, host = "127.0.0.4")
        server("none", 1, host = "127.0.0.5")
        launch(base)
        until { shown("SOCKS · DE") && shown("SOCKS · FR") }
        // The look-up at start stores its time, and that time makes the next refresh wait 30
        // minutes.
        assertTrue(MmkvManager.decodeSettingsLong("pref_geoip_last_refresh", 0L) > 0L)
        assertNull(GeoIPResolver.countryOf("127.0.0.5"))
        // A restart inside the 30 minutes asks nothing and shows the stored countries.
        scenario.close()
        launch(base)
        until { shown("SOCKS · DE") && shown("SOCKS · FR") }
        assertEquals("DE", MmkvManager.decodeSettingsString("geoip_country_127.0.0.3"))
        server("nl", 1, host = "127.0.0.6")
        // At 29 minutes the refresh is not due, so the newly added host has no country until a
        // test round looks it up.
        refreshGeoIpMinutesAfterLast(29)
        assertNull(GeoIPResolver.countryOf("127.0.0.6"))
        menu("Ping all servers")
        until { shown("SOCKS · NL") }
        // The round looked up only the hosts of no known country.
        assertEquals(1, asked.get())
        server("se", 1, host = "127.0.0.7")
        routes["/127.0.0.3"] = 200 to "AT"
        // At 31 minutes the refresh is due, so every host is looked up again: the new host gets
        // "SE" and the host ending in 3 changes from DE to AT.
        refreshGeoIpMinutesAfterLast(31)
        assertEquals("SE", GeoIPResolver.countryOf("127.0.0.7"))
        until { shown("SOCKS · AT") && !shown("SOCKS · DE") }
    }

    /**
     * Moves the stored refresh time back by minutes times 60,000 ms, then calls the view model's
     * refresh directly and blocks until it returns.
     */
    private fun refreshGeoIpMinutesAfterLast(minutes: Long) {
        MmkvManager.encodeSettings("pref_geoip_last_refresh", System.currentTimeMillis() - minutes * 60_000)
        runBlocking { model().refreshGeoIpIfDue(false) }
    }

    /**
     * Settings are written before the activity starts, so it reads them at start. The default base
     * is a new server with no routes, so release and IP requests get no answer body; "{ip}" in the
     * look-up URL is the slot for the host, as the country routes show.
     */
    private fun launch(base: String = TestSupport.httpServer(emptyMap()), settings: Map<String, Boolean> = emptyMap()) {
        MmkvManager.encodeSettings("pref_first_run_done", true)
        MmkvManager.encodeSettings("pref_update_check_url", "$base/release")
        MmkvManager.encodeSettings("pref_ip_api_url", "$base/{ip}")
        settings.forEach { (key, value) -> MmkvManager.encodeSettings(key, value) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Builds a SOCKS profile and returns the guid that encodeServerConfig returns. A delay is
     * stored only when it is not 0, matching the 0 that delay returns when nothing is stored.
     */
    private fun server(remarks: String, port: Int, subId: String = default, host: String = "127.0.0.1", delay: Long = 0L): String {
        val profile = ProfileItem.create(EConfigType.SOCKS).also {
            it.remarks = remarks
            it.server = host
            it.serverPort = "$port"
            it.subscriptionId = subId
        }
        return MmkvManager.encodeServerConfig("", profile).also { if (delay != 0L) MmkvManager.encodeServerTestDelayMillis(it, delay) }
    }

    /**
     * Returns the id that the new subscription is stored under.
     */
    private fun subscription(remarks: String, url: String) = MmkvManager.encodeSubscription("", SubscriptionItem(remarks, url))

    private fun model(): MainViewModel {
        lateinit var model: MainViewModel
        // ViewModelProvider on the running activity returns the same MainViewModel the screen
        // uses; onActivity runs the block before it returns, so model is set.
        scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model
    }

    /**
     * Returns 0 when no result is stored, a positive number of ms after a successful test and a
     * negative one after a failure.
     */
    private fun delay(guid: String) = MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: 0L

    private fun until(condition: () -> Boolean) = TestSupport.awaitMain(15_000) { compose.waitForIdle(); condition() }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Top of the node in root coordinates; fails unless exactly one node shows the text.
     */
    private fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun menu(label: String) {
        // Of the nodes described "More", the last one is clicked to open the overflow menu.
        compose.onAllNodesWithContentDescription("More").onLast().performClick()
        compose.onNodeWithText(label).performClick()
    }

    private fun selectTab(label: String, groupId: String) {
        until { shown(label) }
        compose.onNodeWithText(label).performClick()
        // Waits until the view model has the group selected, so the menu actions that follow apply
        // to it.
        until { model().uiState.value.selectedGroupId == groupId }
    }

    /**
     * Several nodes can share a content description; this clicks the first one that is displayed,
     * and first throws if none is.
     */
    private fun clickShown(description: String) {
        val nodes = compose.onAllNodesWithContentDescription(description)
        nodes.fetchSemanticsNodes().indices.map { nodes[it] }.first { it.isDisplayed() }.performClick()
    }
}
