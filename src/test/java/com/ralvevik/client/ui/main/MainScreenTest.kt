/*
 * Exercises MainActivity end to end on a fixed 411x891 dp window: group tabs with counts, list and
 * grid layouts, import, edit, delete, export, share, search, locate, auto scroll and the
 * navigation menu. The fixture rule runs before the activity rule, storing Alpha and Beta in the
 * default group and Gamma in Sub1, whose URL serves a Delta link. waitFor polls on the main looper
 * after compose goes idle, and nextStarted waits for the next activity the screen launches. guids
 * lets tests check storage directly.
 */
package com.ralvevik.client.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import com.ralvevik.client.TestSupport
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.fmt.ShareLinks
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.MmkvManager.DEFAULT_SUBSCRIPTION_ID
import com.ralvevik.client.handler.SettingsChangeManager
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.ui.logcat.LogcatActivity
import com.ralvevik.client.ui.server.ServerActivity
import com.ralvevik.client.ui.server.ServerAetherActivity
import com.ralvevik.client.ui.server.ServerAmneziawgActivity
import com.ralvevik.client.ui.server.ServerAnytlsActivity
import com.ralvevik.client.ui.subscription.SubSettingActivity
import com.ralvevik.client.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var local: String
    private lateinit var subId: String
    /**
     * Maps remarks to the guid of every profile stored through add(). A later profile with the
     * same remarks replaces the entry.
     */
    private val guids = HashMap<String, String>()

    @get:Rule(order = 0)
    val fixture = object : ExternalResource() {
        override fun before() {
            // /release carries a tag newer than the build and /old an older one, as the update
            // checks at the end expect. Every other path, such as /none, is unrouted.
            local = TestSupport.httpServer(
                mapOf(
                    "/sub" to (200 to "trojan://pw@127.0.0.9:1009#Delta"),
                    "/release" to (200 to """{"tag_name":"v99.0","html_url":"https://example.com/r"}"""),
                    "/old" to (200 to """{"tag_name":"v1.0","html_url":"https://example.com/old"}"""),
                )
            )
            MmkvManager.encodeSettings("pref_update_check_url", "$local/none")
            MmkvManager.encodeSettings("pref_ip_api_url", "$local/ip/{ip}")
            MmkvManager.encodeSettings("pref_first_run_done", true)
            // Sub1 fetches /sub, which holds a single trojan link named Delta.
            subId = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Sub1", url = "$local/sub"))
            add("trojan://pw@127.0.0.1:1001#Alpha")
            add("vless://id@127.0.0.2:1002?type=tcp#Beta")
            // Gamma goes to Sub1 while Alpha and Beta stay in the default group, hence the counts
            // 2 and 1.
            add("ss://YWVzLTI1Ni1nY206cHc@127.0.0.3:1003#Gamma", subId)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Parses the link and stores the profile. The link must parse.
     */
    private fun add(link: String, group: String = DEFAULT_SUBSCRIPTION_ID) = add(ShareLinks.parse(link)!!, group)

    /**
     * Sets the group, stores the profile and records its guid under its remarks.
     */
    private fun add(profile: ProfileItem, group: String = DEFAULT_SUBSCRIPTION_ID): String {
        profile.subscriptionId = group
        return MmkvManager.encodeServerConfig("", profile).also { guids[profile.remarks] = it }
    }

    /**
     * Rebuilds the group tabs so the screen picks up data stored after launch.
     */
    private fun reload() = SettingsChangeManager.makeSetupGroupTab()

    private fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Compose idles inside each poll, so state changes reach the tree before the condition is
     * checked.
     */
    private fun waitFor(condition: () -> Boolean) = TestSupport.awaitMain { compose.waitForIdle(); condition() }

    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun clickText(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Finds a button by description inside the card whose text includes the remarks.
     */
    private fun card(remarks: String, description: String): SemanticsNodeInteraction =
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(remarks)))

    private fun more(entry: String) {
        // The top bar's More is the one with no clickable ancestor; the card-level More buttons
        // sit inside clickable cards.
        compose.onNode(hasContentDescription("More") and !hasAnyAncestor(hasClickAction())).performClick()
        clickText(entry)
    }

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // Keeps the first non-null intent, since nextStartedActivity removes it from the queue.
        waitFor { shadowOf(compose.activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun toastIs(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun groupsShowAsTabsWithCountsAndServersAsListOrGrid() {
        waitFor { exists("Default (2)") && exists("Sub1 (1)") && exists("Alpha") }
        compose.onNodeWithText("127.0.0.2:1002").assertExists()
        // The top edge of a node; equal tops mean two cards share a row in the grid.
        fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // In the single-column list, Beta sits below Alpha.
        assertTrue(top("Beta") > top("Alpha"))
        MmkvManager.encodeSettings("pref_double_column_display", true)
        reload()
        waitFor { top("Beta") == top("Alpha") }
        compose.onNodeWithText("Quick setup").assertDoesNotExist()
        // Clearing first-run brings Quick setup back on recreate. Done must store the flag so a
        // further recreate skips it.
        MmkvManager.encodeSettings("pref_first_run_done", false)
        compose.activityRule.scenario.recreate()
        clickText("Done")
        compose.activityRule.scenario.recreate()
        waitFor { exists("Alpha") }
        compose.onNodeWithText("Quick setup").assertDoesNotExist()
    }

    @Test
    fun importFromClipboardAddsLinksAndSubscriptions() {
        waitFor { exists("Alpha") }
        // An empty clipboard imports nothing and reports Failure.
        Utils.setClipboard(app, "")
        click("Add")
        clickText("Import from clipboard")
        toastIs("Failure")
        Utils.setClipboard(app, "socks://127.0.0.5:1005#Eps\nno link here\n$local/sub")
        click("Add")
        clickText("Import from clipboard")
        waitFor { exists("Default (3)") && exists("127.0.0.1 (1)") }
        val newSub = MmkvManager.decodeSubscriptions().last()
        assertEquals("$local/sub", newSub.subscription.url)
        assertEquals(listOf("Delta"), MmkvManager.decodeServerList(newSub.guid).map { MmkvManager.decodeServerConfig(it)?.remarks })
    }

    @Test
    fun importMenuEntriesOpenTheirEditor() {
        waitFor { exists("Alpha") }
        // Each manual import entry opens the editor for its type. AnyTLS, Aether and AmneziaWG
        // have their own editors, all others share ServerActivity, and the intent carries the type
        // and the default group.
        ImportManualProtocolMenuAction.entries.forEach { entry ->
            click("Add")
            clickText(app.getString(entry.labelRes))
            val intent = nextStarted()
            val type = (entry.action as MainAction.ImportManually).type
            val editor = when (EConfigType.fromInt(type)) {
                EConfigType.ANYTLS -> ServerAnytlsActivity::class
                EConfigType.AETHER -> ServerAetherActivity::class
                EConfigType.AMNEZIAWG -> ServerAmneziawgActivity::class
                else -> ServerActivity::class
            }
            assertEquals(editor.java.name, intent.component?.className)
            assertEquals(type, intent.getIntExtra("createConfigType", 0))
            assertEquals(DEFAULT_SUBSCRIPTION_ID, intent.getStringExtra("subscriptionId"))
        }
    }

    @Test
    fun cardEditsAndDeletesItsServer() {
        waitFor { exists("Beta") }
        // Edit opens ServerActivity with the card's guid. Remove then deletes from storage with no
        // dialog, since pref_confirm_remove is not set here.
        card("Beta", "Edit").performClick()
        val intent = nextStarted()
        assertEquals(ServerActivity::class.java.name, intent.component?.className)
        assertEquals(guids["Beta"], intent.getStringExtra("guid"))
        card("Beta", "Remove").performClick()
        waitFor { !exists("Beta") }
        assertEquals(null, MmkvManager.decodeServerConfig(guids["Beta"]!!))
    }

    @Test
    fun tapSelectsServer() {
        waitFor { exists("Beta") }
        // Alpha, the first profile stored, starts out selected.
        assertEquals(guids["Alpha"], MmkvManager.getSelectServer())
        compose.onNodeWithText("Beta", useUnmergedTree = true).performClick()
        waitFor { MmkvManager.getSelectServer() == guids["Beta"] }
    }

    @Test
    fun deletesAskFirst() {
        // The same link as Alpha under other remarks, so duplicate detection must ignore remarks.
        add(ShareLinks.parse("trojan://pw@127.0.0.1:1001#Alpha copy")!!)
        // A delay of -1 marks Beta as invalid for Delete invalid configs.
        MmkvManager.encodeServerTestDelayMillis(guids["Beta"]!!, -1)
        // With confirmation on, each delete asks first, and Cancel must keep the servers.
        MmkvManager.encodeSettings("pref_confirm_remove", true)
        reload()
        waitFor { exists("Alpha copy") }
        more("Delete duplicate configs")
        clickText("Cancel")
        compose.onNodeWithText("Alpha copy").assertExists()
        more("Delete duplicate configs")
        clickText("OK")
        waitFor { !exists("Alpha copy") }
        more("Delete invalid configs")
        clickText("OK")
        waitFor { !exists("Beta") }
        add("vless://id@127.0.0.4:1004?type=tcp#Zeta")
        reload()
        waitFor { exists("Zeta") }
        card("Zeta", "Remove").performClick()
        clickText("OK")
        waitFor { !exists("Zeta") }
        // Delete all empties only the current group: Default shows 0 while Gamma in Sub1 remains
        // stored.
        more("Delete all configs")
        clickText("OK")
        waitFor { exists("Default (0)") }
        assertEquals(listOf(guids["Gamma"]), MmkvManager.decodeAllServerList())
    }

    @Test
    fun exportAllCopiesLinks() {
        // The Aether profile has no share link, so only Alpha and Beta are exported and counted.
        add(ProfileItem.create(EConfigType.AETHER).apply { remarks = "Ae" })
        reload()
        waitFor { exists("Ae") }
        more("Export all")
        toastIs("Exported 2 configs")
        val links = Utils.getClipboard(app).lines()
        assertEquals(listOf("Alpha", "Beta"), links.map { ShareLinks.parse(it)?.remarks })
    }

    @Test
    fun exportGroupAsTextFile() {
        TestSupport.forgetFileProviderRoots()
        waitFor { exists("Beta") }
        // The group's links are written to share/Default.txt in the cache and offered through a
        // chooser with a cache FileProvider URI.
        more("Export as text file")
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.ralvevik.client.cache", uri.authority)
        val text = File(app.cacheDir, "share/Default.txt").readText()
        assertEquals(listOf("Alpha", "Beta"), text.lines().map { ShareLinks.parse(it)?.remarks })
        // Once a search matches nothing there is nothing to export, and the screen reports
        // Failure.
        click("Search")
        compose.onNode(hasSetTextAction()).performTextReplacement("nothing matches")
        waitFor { !exists("Alpha") }
        more("Export as text file")
        toastIs("Failure")
    }

    @Test
    fun shareOneServer() {
        add(ProfileItem.create(EConfigType.AETHER).apply { remarks = "Ae" })
        reload()
        waitFor { exists("Ae") }
        card("Alpha", "Share").performClick()
        // The Share menu offers QR code and copy but not Full config, which is under the card's
        // More.
        compose.onNodeWithText("Full config").assertDoesNotExist()
        clickText("QR code")
        clickText("Close")
        card("Alpha", "Share").performClick()
        clickText("Copy to clipboard")
        // The copied text must equal the link toUri builds from the stored profile.
        waitFor { Utils.getClipboard(app) == ShareLinks.toUri(MmkvManager.decodeServerConfig(guids["Alpha"]!!)!!) }
        card("Alpha", "More").performClick()
        clickText("Full config")
        // Full config copies the core JSON, which holds the outbounds and Alpha's address.
        waitFor { "\"outbounds\"" in Utils.getClipboard(app) && "127.0.0.1" in Utils.getClipboard(app) }
        // Aether has no share link, so copying it reports Failure.
        card("Ae", "Share").performClick()
        clickText("Copy to clipboard")
        toastIs("Failure")
    }

    @Test
    fun searchFiltersByRemarksAndAddress() {
        waitFor { exists("Alpha") }
        click("Search")
        val field = compose.onNode(hasSetTextAction())
        // Search matches remarks regardless of case, and it also matches the address.
        field.performTextReplacement("beta")
        waitFor { !exists("Alpha") && exists("Beta") }
        field.performTextReplacement("127.0.0.1")
        waitFor { exists("Alpha") && !exists("Beta") }
        field.performTextReplacement("nothing matches")
        waitFor { !exists("Alpha") }
    }

    @Test
    fun locateShowsTheSelectedServer() {
        (1..30).forEach { add("trojan://pw@127.0.1.$it:2000#S$it", subId) }
        MmkvManager.setSelectServer(guids["S30"]!!)
        reload()
        waitFor { exists("Sub1 (31)") }
        more("Locate selected config")
        waitFor { runCatching { compose.onNodeWithText("S30").assertIsDisplayed() }.isSuccess }
        // Scrolling the list that holds S30 back to the top hides it again, so the second locate
        // must scroll once more.
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("S30"))).onLast().performScrollToIndex(0)
        waitFor { !exists("S30") }
        more("Locate selected config")
        waitFor { runCatching { compose.onNodeWithText("S30").assertIsDisplayed() }.isSuccess }
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("S30"))).onLast().performScrollToIndex(0)
        // Located while a search hides it, S30 shows once the search is closed.
        click("Search")
        compose.onNode(hasSetTextAction()).performTextReplacement("S1")
        waitFor { !exists("S30") && exists("S1") }
        more("Locate selected config")
        // Back closes the search, and the located position must still take effect.
        click("Back")
        waitFor { runCatching { compose.onNodeWithText("S30").assertIsDisplayed() }.isSuccess }
    }

    @Test
    fun autoScrollToggleIsStored() {
        // Each click flips pref_auto_scroll_to_top. Each read uses the opposite of the expected
        // value as its default, so a missing key fails the wait.
        click("Auto scroll")
        waitFor { !MmkvManager.decodeSettingsBool("pref_auto_scroll_to_top", true) }
        click("Auto scroll")
        waitFor { MmkvManager.decodeSettingsBool("pref_auto_scroll_to_top", false) }
    }

    @Test
    fun navigationMenuOpensItsScreens() {
        click("Open menu")
        clickText("Subscriptions")
        assertEquals(SubSettingActivity::class.java.name, nextStarted().component?.className)
        click("Open menu")
        clickText("Logcat")
        assertEquals(LogcatActivity::class.java.name, nextStarted().component?.className)
        click("Open menu")
        // /none is unrouted, so the check fails. /old is older than the build. /release opens its
        // html_url in a VIEW intent.
        clickText("Check for update")
        toastIs("Failure")
        MmkvManager.encodeSettings("pref_update_check_url", "$local/old")
        click("Open menu")
        clickText("Check for update")
        toastIs("Already the latest version")
        MmkvManager.encodeSettings("pref_update_check_url", "$local/release")
        click("Open menu")
        clickText("Check for update")
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW to "https://example.com/r", view.action to view.dataString)
    }
}
