package com.ralvevik.client.scratch

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.ui.main.MainActivity
import com.ralvevik.client.ui.server.ServerActivity
import com.ralvevik.client.ui.subscription.SubSettingActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShotsScratch {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shot(a: Activity, name: String) {
        val view = a.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").apply { mkdirs() }.resolve("$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun shots() {
        val url = TestSupport.httpServer(emptyMap())
        MmkvManager.encodeSettings("pref_update_check_url", "$url/x")
        MmkvManager.encodeSettings("pref_ip_api_url", "$url/x")
        MmkvManager.encodeSettings("pref_first_run_done", true)
        val sub = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "My feed", url = "https://example.com/sub", announcement = "Hello from the feed"))
        val g1 = MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.VLESS).apply { remarks = "Frankfurt VLESS"; subscriptionId = MmkvManager.DEFAULT_SUBSCRIPTION_ID; server = "de.example.com"; serverPort = "443" })
        MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.TROJAN).apply { remarks = "Paris"; subscriptionId = MmkvManager.DEFAULT_SUBSCRIPTION_ID; server = "fr.example.com"; serverPort = "443" })
        MmkvManager.encodeServerTestDelayMillis(g1, 123)
        MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.SHADOWSOCKS).apply { remarks = "Sub server"; server = "1.2.3.4"; serverPort = "8388"; subscriptionId = sub })
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            TestSupport.awaitMain { compose.waitForIdle(); true }
            Thread.sleep(500); compose.waitForIdle()
            s.onActivity { shot(it, "s_main") }
        }
        ActivityScenario.launch<ServerActivity>(Intent(ctx, ServerActivity::class.java).putExtra("guid", g1)).use { s ->
            compose.waitForIdle(); s.onActivity { shot(it, "s_server") }
        }
        ActivityScenario.launch(SubSettingActivity::class.java).use { s ->
            compose.waitForIdle(); s.onActivity { shot(it, "s_subs") }
        }
    }
}
