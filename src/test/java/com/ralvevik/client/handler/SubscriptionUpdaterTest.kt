package com.ralvevik.client.handler

import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.SubscriptionUpdateResult
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.util.Utils
import com.sun.net.httpserver.Headers
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionUpdaterTest {
    @Test
    fun updateAllDecodesFiltersAndReplacesEachGroup() = runBlocking {
        val sent = ConcurrentHashMap<String, Headers>()
        val plain = "socks://127.0.0.1:1001#keep-a\nsocks://127.0.0.1:1002#drop-b\nnot a link\nsocks://127.0.0.1:1003#Keep-c"
        val base = TestSupport.httpServer(
            mapOf("/plain" to (200 to plain), "/b64" to (200 to Utils.encodeBase64("socks://127.0.0.1:1004#d"))),
        ) { sent[it.requestURI.path] = it.requestHeaders }
        val plainId = subscription(SubscriptionItem("p", "$base/plain", "TestAgent/1", "X-Token: abc", "^keep"))
        val base64Id = subscription(SubscriptionItem("b", "$base/b64"))
        val missingId = subscription(SubscriptionItem("m", "$base/missing"))
        val disabledId = subscription(SubscriptionItem("x", "$base/plain", enabled = false))

        assertEquals(SubscriptionUpdateResult(2, 1, 3), SubscriptionUpdater.updateAll())
        assertEquals(listOf("keep-a", "Keep-c"), remarks(plainId))
        assertEquals(listOf("d"), remarks(base64Id))
        assertEquals(listOf("old"), remarks(missingId))
        assertEquals(listOf("old"), remarks(disabledId))
        assertEquals("TestAgent/1", sent["/plain"]?.getFirst("User-Agent"))
        assertEquals("abc", sent["/plain"]?.getFirst("X-Token"))
        assertTrue(MmkvManager.decodeSubscription(plainId)!!.lastUpdated > 0)
        assertEquals(0L, MmkvManager.decodeSubscription(missingId)!!.lastUpdated)
    }

    private fun subscription(item: SubscriptionItem): String {
        val id = MmkvManager.encodeSubscription("", item)
        MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.SOCKS).apply { remarks = "old"; subscriptionId = id })
        return id
    }

    private fun remarks(subId: String) = MmkvManager.decodeServerList(subId).map { MmkvManager.decodeServerConfig(it)!!.remarks }
}
