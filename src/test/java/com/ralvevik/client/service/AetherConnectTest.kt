/*
 * Starts CoreService with an Aether profile and checks that the engine's listen port and the SOCKS
 * inbound open together or not at all. connect stores and selects the profile and asks
 * CoreServiceManager to start it. It then drives the queued start intent through the service
 * lifecycle by hand, because Robolectric only records started services. Reachability is probed
 * with plain sockets and a real fetch through the SOCKS port.
 */
package com.ralvevik.client.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AetherConnectTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The port given to the profile as its peer.
     */
    private val serverPort = TestSupport.openPort()

    /**
     * Builds the service from the intent that startService queued. startCommand(0, 1) delivers
     * that intent with start id 1.
     */
    private fun connect(listenPort: Int, command: String?): CoreService {
        val profile = ProfileItem.create(EConfigType.AETHER).apply {
            server = "127.0.0.1"
            // Qualified because inside apply the profile's own serverPort would shadow this field.
            serverPort = "${this@AetherConnectTest.serverPort}"
            aetherListenPort = "$listenPort"
            aetherCommand = command
        }
        val guid = MmkvManager.encodeServerConfig("", profile)
        MmkvManager.setSelectServer(guid)
        CoreServiceManager.startService(app, guid)
        return Robolectric.buildService(CoreService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    }

    /**
     * True when nothing accepts a TCP connection on the port.
     */
    private fun refuses(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isFailure

    /**
     * Fetches a URL through the SOCKS inbound, proving traffic passes through the core and engine.
     */
    private fun fetch(url: String, socksPort: Int): String =
        URL(url).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).getInputStream().use { it.reader().readText() }

    // Connecting with an Aether profile starts the engine on its listen port behind the core;
    // a bad command starts neither
    @Test
    fun aetherProfileConnectsThroughTheEngine() {
        val url = TestSupport.httpServer(mapOf("/hello" to (200 to "hello")))
        val socks = TestSupport.closedPort()
        val listen = TestSupport.closedPort()
        MmkvManager.encodeSettings("pref_socks_port", "$socks")
        // This is the unclosed-quote command that AetherCore.ofCommand refuses. Here the service
        // must stop itself and leave the listen port closed.
        val refused = connect(listen, "--mtu 'x")
        TestSupport.awaitMain { shadowOf(refused).isStoppedBySelf }
        assertFalse(CoreServiceManager.isRunning())
        assertTrue(refuses(listen))
        connect(listen, "--mtu 1280")
        // Starting is asynchronous, so the test waits on the main looper until the manager reports
        // running.
        TestSupport.awaitMain { CoreServiceManager.isRunning() }
        assertEquals("hello", fetch("$url/hello", socks))
        assertFalse(refuses(listen))
        CoreServiceManager.stopService(app)
        // A closed listener can still take a connection for a moment.
        TestSupport.awaitMain { refuses(listen) && refuses(socks) }
    }
}
