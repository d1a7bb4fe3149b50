/*
 * Opens LogcatActivity over two logged entries and checks listing, filtering, copying, sharing and
 * clearing. open() redirects ShadowLog into the file named by LOGCAT_FILE before logging, so the
 * screen reads exactly these entries. It then launches the activity through ActivityScenario, and
 * close() shuts that scenario after each test. The compose rule is empty, so it attaches to
 * whatever activity the scenario starts.
 */
package com.ralvevik.client.ui.logcat

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.ralvevik.client.TestSupport
import com.ralvevik.client.util.LogUtil
import com.ralvevik.client.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class LogcatActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by open(). Every test must call open(), since close() reads this unconditionally.
     */
    private lateinit var scenario: ActivityScenario<LogcatActivity>

    @After
    fun close() = scenario.close()

    /** Logs two entries, one with a stack trace, where the logcat stand-in reads them; opens the screen. */
    private fun open(): LogcatActivity {
        val file = System.getenv("LOGCAT_FILE")
        // The file is emptied first so entries from an earlier test never show.
        File(file).writeText("")
        // An appending, autoflushing stream, so each log line reaches the file as soon as it is
        // written.
        ShadowLog.stream = PrintStream(FileOutputStream(file, true), true)
        // '(twice)' holds a parenthesis but no '): ', so the copy test's split on '): ' still
        // lands at the end of the real prefix.
        LogUtil.i("com.ralvevik.client", "Alpha started (twice)")
        LogUtil.e("com.ralvevik.client", "Beta failed", IllegalStateException("boom"))
        lateinit var activity: LogcatActivity
        scenario = ActivityScenario.launch(LogcatActivity::class.java)
        scenario.onActivity { activity = it }
        // Beta is logged last, so once it shows, both entries are loaded.
        compose.waitUntil { shown("Beta failed") }
        return activity
    }

    /**
     * Substring match, since a row's text can hold more than the message.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The tag heads each row, the whole message (stack frames included) is below it
    @Test
    fun showsLoggedLines() {
        open()
        compose.onNodeWithText("Alpha started (twice)").assertExists()
        // The tag appears with its level letter, and the stack trace frames name this test file.
        assertTrue(shown("I/com.ralvevik.client") && shown("(LogcatActivityTest.kt:"))
    }

    @Test
    fun filterNarrowsAndEmptyFilterRestores() {
        open()
        compose.onNodeWithContentDescription("Search").performClick()
        // Upper-case input still matches 'Beta', so the filter ignores case, and Alpha must
        // disappear.
        compose.onNode(hasSetTextAction()).performTextInput("BETA")
        compose.waitUntil { !shown("Alpha started") }
        // Clearing the filter must bring back every entry, not only those that matched.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.waitUntil { shown("Alpha started") && shown("Beta failed") }
    }

    @Test
    fun copyPutsLinesOnClipboard() {
        val activity = open()
        compose.onNodeWithContentDescription("Copy to clipboard").performClick()
        assertEquals(
            listOf("Alpha started (twice)", "Beta failed"),
            Utils.getClipboard(activity).lines().take(2).map { it.substringAfter("): ") },
        )
    }

    @Test
    fun shareOffersFileWithLines() {
        TestSupport.forgetFileProviderRoots()
        val activity = open()
        compose.onNodeWithContentDescription("Share").performClick()
        // The share goes out as a chooser whose EXTRA_INTENT holds the send intent carrying the
        // file.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = File(activity.cacheDir, "share/logcat.txt")
        // The URI must be the cache FileProvider's URI for share/logcat.txt, and that file must
        // contain the logged text.
        assertEquals(FileProvider.getUriForFile(activity, "com.ralvevik.client.cache", file), uri)
        assertTrue("Beta failed" in file.readText())
    }

    @Test
    fun clearEmptiesList() {
        open()
        // Delete must remove both entries from the list.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitUntil { !shown("Alpha started") && !shown("Beta failed") }
    }
}
