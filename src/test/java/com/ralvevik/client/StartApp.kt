/*
 * Runs under Robolectric with native graphics on a fixed phone-sized screen. It first points the
 * update check and GeoIP look-ups at a local server, then launches MainActivity through the
 * compose rule. After the UI settles, it walks every semantics tree depth-first, printing texts
 * and content descriptions, and draws the decor view into a PNG. The rule order matters, because
 * the settings must be written before the activity starts.
 */
package com.ralvevik.client

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.ui.main.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream

/**
 * Starts the program the way a launcher does: opens MainActivity, prints the texts the screen
 * shows and saves a picture of it to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    /**
     * Order 0 runs before the compose rule at order 1, so MainActivity reads these settings on its
     * first start.
     */
    @get:Rule(order = 0)
    val localServers = object : ExternalResource() {
        override fun before() {
            // The update check and the GeoIP look-ups go to this machine, never to the internet.
            val local = TestSupport.httpServer(emptyMap())
            MmkvManager.encodeSettings("pref_update_check_url", "$local/release")
            // Keeps {ip} so GeoIPResolver still fills in the address.
            MmkvManager.encodeSettings("pref_ip_api_url", "$local/ip/{ip}")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun routeLog() {
        // What the app logs goes where the logcat stand-in reads it.
        System.getenv("LOGCAT_FILE")?.let { ShadowLog.stream = PrintStream(FileOutputStream(it, true), true) }
    }

    @Test
    fun start() {
        // Lets composition and pending main-thread work settle before the tree is read.
        compose.waitForIdle()
        // Walks every root, since dialogs and popups each have their own.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                // Texts print as they are and descriptions in brackets, parents before children.
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
                node.children.forEach { walk(it) }
            }
            walk(root)
        }
        val view = compose.activity.window.decorView
        // Sized from the laid-out decor view; native graphics mode makes the drawing produce real
        // pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so a quality of 100 has no effect.
        File("target/screenshots").apply { mkdirs() }.resolve("main.png").outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
