/*
 * Runs SubscriptionUpdater.updateAll against a local HTTP server and reads back the stored server
 * lists. Each subscription is seeded with one 'old' SOCKS profile so replacement is visible. The
 * server's handler records request headers per path for the header checks at the end.
 */
package com.ralvevik.client.handler

import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.SubscriptionUpdateResult
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.enums.EConfigType
import com.sun.net.httpserver.Headers
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionUpdaterTest {
    // The screen tests update plain, base64 and failing feeds; here the filter, the headers and a disabled one
    @Test
    fun updateAllFiltersSendsHeadersAndSkipsDisabled() = runBlocking {
        // A concurrent map, because the HTTP handler writes from the server's thread while the
        // test reads.
        val sent = ConcurrentHashMap<String, Headers>()
        // Four lines: two match '^keep' once case is ignored, one does not, and one is not a link
        // at all.
        val plain = "socks://127.0.0.1:1001#keep-a\nsocks://127.0.0.1:1002#drop-b\nnot a link\nsocks://127.0.0.1:1003#Keep-c"
        val base = TestSupport.httpServer(mapOf("/plain" to (200 to plain))) { sent[it.requestURI.path] = it.requestHeaders }
        // As the assertions below show, the third to fifth values end up as the User-Agent, an
        // extra X-Token header and a filter on remarks.
        val plainId = subscription(SubscriptionItem("p", "$base/plain", "TestAgent/1", "X-Token: abc", "^keep"))
        val disabledId = subscription(SubscriptionItem("x", "$base/plain", enabled = false))

        assertEquals(SubscriptionUpdateResult(1, 0, 2), SubscriptionUpdater.updateAll())
        // Only filtered links replace the old profile, in feed order. The disabled subscription
        // keeps its 'old' one untouched.
        assertEquals(listOf("keep-a", "Keep-c"), remarks(plainId))
        assertEquals(listOf("old"), remarks(disabledId))
        assertEquals("TestAgent/1", sent["/plain"]?.getFirst("User-Agent"))
        assertEquals("abc", sent["/plain"]?.getFirst("X-Token"))
    }

    /**
     * Stores the subscription and one 'old' SOCKS profile under it, then returns the subscription
     * id.
     */
    private fun subscription(item: SubscriptionItem): String {
        val id = MmkvManager.encodeSubscription("", item)
        MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.SOCKS).apply { remarks = "old"; subscriptionId = id })
        return id
    }

    private fun remarks(subId: String) = MmkvManager.decodeServerList(subId).map { MmkvManager.decodeServerConfig(it)!!.remarks }
}
