/*
 * Tests the subscription list (SubSettingActivity), its editor (SubEditActivity), the main
 * screen's subscription tabs and SubscriptionUpdater against MMKV storage and local HTTP servers
 * from TestSupport. Activities start through ActivityScenario, and every scenario passes through
 * activity(), which records it so that close() shuts it after the test. Because a started activity
 * is only recorded, the tests launch recorded intents themselves and feed results back with
 * receiveResult. Many buttons are icon-only, so they are found by their position among clickable
 * siblings of a visible text. The default subscription always stays first in decodeSubsList.
 */
package com.ralvevik.client.ui.subscription

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.MmkvManager.DEFAULT_SUBSCRIPTION_ID
import com.ralvevik.client.handler.SubscriptionUpdater
import com.ralvevik.client.ui.main.MainActivity
import com.ralvevik.client.util.Utils
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Two links, so one successful fetch yields two configs; this is the source of the "2 configs"
     * and "Local (2)" texts expected below.
     */
    private val links = "trojan://pw@127.0.0.1:443#Node1\ntrojan://pw@127.0.0.1:444#Node2"

    /**
     * Passes an empty id and returns the id the subscription is stored under. A blank url gives a
     * row without a share button.
     */
    private fun sub(remarks: String, url: String = "") = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = remarks, url = url))

    /**
     * Holds every scenario opened through activity(), in order, so that scenarios[0] is the first
     * one opened.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun close() = scenarios.forEach { it.close() }

    /**
     * onActivity runs the block before it returns, so the lateinit is always set by the time it is
     * read.
     */
    private fun <T : Activity> ActivityScenario<T>.activity(): T {
        scenarios.add(this)
        lateinit var activity: T
        onActivity { activity = it }
        return activity
    }

    private fun <T : Activity> open(type: Class<T>) = ActivityScenario.launch(type).activity()

    /**
     * Matches clickable nodes that sit beside the "Subscriptions" title, which are the top bar's
     * actions.
     */
    private val barButton = hasClickAction() and hasAnySibling(hasText("Subscriptions"))

    /** The list's top bar: 0 = add, 1 = settings. */
    private fun listBar(index: Int) = compose.onAllNodes(barButton and !hasContentDescription("Back"))[index]

    /**
     * The editor's bar is told apart by sharing an ancestor with the Remarks field, and its last
     * action is save.
     */
    private fun save() = compose.onAllNodes(barButton and hasAnyAncestor(hasAnyDescendant(hasText("Remarks")))).onLast().performClick()

    /**
     * Matching on the exact remarks text keeps one row's buttons apart from another's.
     */
    private fun rowButtons(remarks: String) = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(remarks)))

    /** A row's buttons counted from its end: 1 = enable switch, 2 = delete, 3 = edit, 4 = share (rows with a URL). */
    private fun rowButton(remarks: String, fromEnd: Int) = rowButtons(remarks).let { it[it.fetchSemanticsNodes().size - fromEnd] }

    /**
     * Points the update check and IP lookup at the local server, so the main screen makes no
     * outside requests, and marks the first run as done.
     */
    private fun mainScreenSettings(base: String) {
        MmkvManager.encodeSettings("pref_update_check_url", "$base/none")
        MmkvManager.encodeSettings("pref_ip_api_url", "$base/none")
        MmkvManager.encodeSettings("pref_first_run_done", true)
    }

    /**
     * Holding for 1000 ms before moving makes the press a long press, and six moves of a sixth of
     * the row's height each move Beta up by one row, above Alpha.
     */
    @Test
    fun dragReordersSubscriptions() {
        val alpha = sub("Alpha")
        val beta = sub("Beta")
        open(SubSettingActivity::class.java)
        compose.onNode(hasAnyChild(hasText("Beta"))).performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(6) { moveBy(Offset(0f, -height / 6f)) }
            up()
        }
        compose.waitForIdle()
        // Only the user's subscriptions are reordered; the default one stays first.
        assertEquals(listOf(DEFAULT_SUBSCRIPTION_ID, beta, alpha), MmkvManager.decodeSubsList())
    }

    // A row shows its last update time, and its switch turns the subscription off and on
    @Test
    fun rowShowsLastUpdateAndSwitchesSubscription() {
        // The time is formatted with the same Utils function the screen uses, so the expected text
        // does not depend on locale or time zone.
        val id = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Alpha", lastUpdated = 1_700_000_000_000))
        open(SubSettingActivity::class.java)
        compose.onNodeWithText(Utils.formatTimestamp(1_700_000_000_000)).assertExists()
        // The first click turns the switch off, so a new subscription starts enabled, and each
        // click is stored at once.
        rowButton("Alpha", 1).performClick().assertIsOff()
        assertFalse(MmkvManager.decodeSubscription(id)!!.enabled)
        rowButton("Alpha", 1).performClick().assertIsOn()
        assertTrue(MmkvManager.decodeSubscription(id)!!.enabled)
    }

    @Test
    fun addedSubscriptionReturnsToCaller() {
        val list = open(SubSettingActivity::class.java)
        listBar(0).performClick()
        // The add button's start is only recorded, so the test launches the editor itself, for a
        // result.
        val started = shadowOf(list).nextStartedActivityForResult.intent
        val editor = ActivityScenario.launchActivityForResult<SubEditActivity>(started)
        val editorActivity = editor.activity()
        compose.onNodeWithText("Remarks").performTextInput("Local")
        compose.onNodeWithText("URL").performTextInput("http://127.0.0.1:9/sub")
        save()
        // Saving finishes the editor asynchronously, so the test waits for that before it reads
        // the result.
        TestSupport.awaitMain { editorActivity.isFinishing }
        val result = editor.result
        shadowOf(list).receiveResult(started, result.resultCode, result.resultData)
        // Index 1, because the default subscription holds index 0.
        val id = MmkvManager.decodeSubsList()[1]
        assertEquals("Local", MmkvManager.decodeSubscription(id)?.remarks)
        // The list passes the new id on to its own caller and then finishes.
        assertEquals(id, shadowOf(list).resultIntent.getStringExtra("selected_subscription_id"))
        assertTrue(list.isFinishing)
    }

    // Each check refuses the form
    @Test
    fun editorRefusesBadInput() {
        val editor = open(SubEditActivity::class.java)
        // Saves the current form and expects the given toast, which shows which check refused it.
        fun refused(toast: String) {
            save()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Empty remarks are refused first, so the later URL checks are only reached once the name
        // is filled in.
        refused("Remarks")
        compose.onNodeWithText("Remarks").performTextInput("Local")
        compose.onNodeWithText("URL").performTextInput("not a url")
        refused("Invalid URL")
        compose.onNodeWithText("URL").performTextReplacement("http://example.com/sub")
        // The URL parses, but plain http to a public host is refused, as in isValidSubUrl.
        refused("Insecure URL protocol")
        compose.onNodeWithText("URL").performTextReplacement("https://example.com/sub")
        // The switch can sit below the visible area, so the test scrolls to it first.
        compose.onNodeWithText("Auto update").performScrollTo().performClick()
        // 10 is below the 15-minute minimum.
        compose.onNodeWithText("Update interval (minutes)").performTextReplacement("10")
        refused("Update interval must be at least 15 minutes")
        // After all the refusals nothing is stored and the editor stays open.
        assertEquals(listOf(DEFAULT_SUBSCRIPTION_ID), MmkvManager.decodeSubsList())
        assertFalse(editor.isFinishing)
    }

    @Test
    fun editSavesChanges() {
        val id = sub("Alpha")
        val list = open(SubSettingActivity::class.java)
        // Index 3 from the end is the edit button; the editor then opens with the intent the list
        // recorded.
        rowButton("Alpha", 3).performClick()
        val intent = shadowOf(list).nextStartedActivityForResult.intent
        val editor = ActivityScenario.launch<SubEditActivity>(intent).activity()
        compose.onNodeWithText("Remarks").performTextReplacement("Renamed")
        save()
        TestSupport.awaitMain { editor.isFinishing }
        assertEquals("Renamed", MmkvManager.decodeSubscription(id)?.remarks)
    }

    @Test
    fun deleteWithAndWithoutConfirm() {
        sub("Alpha")
        sub("Beta")
        open(SubSettingActivity::class.java)
        // With pref_confirm_remove unset, delete removes the row at once; substring matching also
        // catches labels such as "Alpha (0)".
        rowButton("Alpha", 2).performClick()
        compose.onNodeWithText("Alpha", substring = true).assertDoesNotExist()
        // removeLast closes the first list screen here, so that only one list is present for the
        // lookups and @After does not close it a second time.
        scenarios.removeLast().close()
        MmkvManager.encodeSettings("pref_confirm_remove", true)
        open(SubSettingActivity::class.java)
        rowButton("Beta", 2).performClick()
        // With confirmation on, Beta stays stored (default plus Beta) until OK is pressed.
        assertEquals(2, MmkvManager.decodeSubsList().size)
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Beta", substring = true).assertDoesNotExist()
        assertEquals(listOf(DEFAULT_SUBSCRIPTION_ID), MmkvManager.decodeSubsList())
    }

    // The default group has no URL to share
    @Test
    fun shareAsQRCodeAndToClipboard() {
        sub("Alpha", "https://a.test/sub")
        val list = open(SubSettingActivity::class.java)
        // Index 4 from the end is the share button, present only because this row has a URL.
        rowButton("Alpha", 4).performClick()
        compose.onNodeWithText("QR code").performClick()
        compose.onNodeWithText("Close").performClick()
        rowButton("Alpha", 4).performClick()
        compose.onNodeWithText("Copy to clipboard").performClick()
        assertEquals("https://a.test/sub", Utils.getClipboard(list))
        // Default has only the switch, delete and edit buttons.
        rowButtons("Default").assertCountEquals(3)
    }

    // The second URL answers 404
    @Test
    fun settingsDialogStoresSwitchesAndUpdatesAll() {
        // Only /sub is served; /gone is requested but not listed.
        val base = TestSupport.httpServer(mapOf("/sub" to (200 to links)))
        val id = sub("Local", "$base/sub")
        sub("Gone", "$base/gone")
        open(SubSettingActivity::class.java)
        listBar(1).performClick()
        // The switch is turned on, and OK both stores it and updates every subscription.
        compose.onNodeWithText("Update subscriptions").performClick()
        compose.onNodeWithText("OK").performClick()
        // Local counts as updated and Gone as failed, and Local's two links give "2 configs".
        TestSupport.awaitMain { ShadowToast.getTextOfLatestToast() == "Subscriptions: 1 updated, 1 failed, 2 configs" }
        assertTrue(MmkvManager.decodeSettingsBool("pref_update_subscription"))
        assertEquals(2, MmkvManager.decodeServerList(id).size)
    }

    // The main screen opens the list, shows an added subscription as a tab with its servers, and edits it;
    // its bar follows the list's show switches once the main screen shows again (on a screen tall
    // enough for the whole settings dialog)
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun mainScreenOpensSubscriptionsAndShowsAddedTab() {
        val base = TestSupport.httpServer(mapOf("/sub" to (200 to links)))
        mainScreenSettings(base)
        val main = open(MainActivity::class.java)
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText("Subscriptions").performClick()
        // The main screen only records the list's start; the test stores a subscription itself and
        // replies as the list would.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(SubSettingActivity::class.java.name, started.component?.className)
        val id = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Local", url = "$base/sub", announcement = "Hello"))
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("selected_subscription_id", id))
        // Node2 appears only after the new subscription has been fetched and its servers are
        // shown.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Node2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Local").assertExists()
        // Clears the recorded starts so that nextStartedActivity returns the edit start and not
        // the earlier one.
        shadowOf(main).clearNextStartedActivities()
        compose.onAllNodes(hasContentDescription("Edit") and hasAnySibling(hasText("Local"))).onLast().performClick()
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(SubEditActivity::class.java.name, edit.component?.className)
        assertEquals(id, edit.getStringExtra("subId"))
        compose.onNodeWithText("Hello").assertExists()
        // Stops the main screen so that it goes through a resume once the list on top of it
        // closes.
        scenarios[0].moveToState(Lifecycle.State.CREATED)
        open(SubSettingActivity::class.java)
        listBar(1).performClick()
        compose.onNodeWithText("Show subscription info").performClick()
        compose.onNodeWithText("Show announcement").performClick()
        // Both switches take effect even though the dialog is closed with Cancel.
        compose.onNodeWithText("Cancel").performClick()
        scenarios.removeLast().close()
        scenarios[0].moveToState(Lifecycle.State.RESUMED)
        // Once resumed, the main screen hides the subscription info (the "Local" tab text) and the
        // announcement.
        compose.waitUntil(10_000) { listOf("Local", "Hello").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }
    }

    // With "Update subscriptions" on, the app updates a subscription whose interval has passed
    @Test
    fun appUpdatesDueSubscription() {
        val base = TestSupport.httpServer(mapOf("/sub" to (200 to links)))
        mainScreenSettings(base)
        MmkvManager.encodeSettings("pref_update_subscription", true)
        // Sixteen minutes ago is past the 15-minute interval, so the subscription is due.
        val old = System.currentTimeMillis() - 16 * 60_000
        MmkvManager.encodeSubscription("", SubscriptionItem("Local", "$base/sub", autoUpdate = true, updateInterval = 15, lastUpdated = old))
        open(MainActivity::class.java)
        // "Local (0)" shows that the tab exists with no servers before the update.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Local (0)").fetchSemanticsNodes().isNotEmpty() }
        // The app's first check ran before this test stored anything; the next comes a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // Two servers from the two links show that the due update ran.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Local (2)").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Local (2)").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Node2").fetchSemanticsNodes().isNotEmpty() }
    }

    // No request while the switch is off, with auto update off, or before the interval has passed
    @Test
    fun autoUpdateSkipsSubscriptionsNotDue() {
        // The server records requests from its own threads, so the list must be synchronized.
        val requests = Collections.synchronizedList(mutableListOf<String>())
        val base = TestSupport.httpServer(mapOf("/due" to (200 to links))) { requests.add(it.requestURI.path) }
        val old = System.currentTimeMillis() - 16 * 60_000
        // Due: auto update is on and 16 minutes have passed against a 15-minute interval.
        MmkvManager.encodeSubscription("", SubscriptionItem("Due", "$base/due", autoUpdate = true, updateInterval = 15, lastUpdated = old))
        // Manual: auto update is left off, so it is skipped even though it is overdue.
        MmkvManager.encodeSubscription("", SubscriptionItem("Manual", "$base/manual", updateInterval = 15, lastUpdated = old))
        // Recent: only 16 of its 60 minutes have passed.
        MmkvManager.encodeSubscription("", SubscriptionItem("Recent", "$base/recent", autoUpdate = true, updateInterval = 60, lastUpdated = old))
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The global switch is still off, so no subscription is fetched.
        runBlocking { SubscriptionUpdater.updateDue(app) }
        assertEquals(emptyList<String>(), requests)
        MmkvManager.encodeSettings("pref_update_subscription", true)
        runBlocking { SubscriptionUpdater.updateDue(app) }
        assertEquals(listOf("/due"), requests)
    }
}
