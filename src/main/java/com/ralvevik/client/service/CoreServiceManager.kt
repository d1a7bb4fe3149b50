package com.ralvevik.client.service

import android.content.Context
import android.content.Intent
import com.ralvevik.client.core.aether.AetherCore
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.ui.main.MainServiceEvent
import com.ralvevik.client.util.LogUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Starts and stops the proxy core (hosted by [CoreService]) and answers what the screens ask of
 * it: its state, delays, the connection test and the traffic counters.
 */
object CoreServiceManager {
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"
    private const val TEST_TIMEOUT_MS = 10000

    // No replay: a screen that starts later reads the state from isRunning(), not from old
    // events. The buffer lets tryEmit from the service never drop an event while a collector is slow.
    private val _events = MutableSharedFlow<MainServiceEvent>(replay = 0, extraBufferCapacity = 8)
    val events: SharedFlow<MainServiceEvent> = _events

    /** The server that the next start of [CoreService] connects through. */
    @Volatile
    internal var pendingGuid: String? = null

    @Volatile
    private var controller: CoreController? = null

    @Volatile
    private var aetherStarted = false

    // The core's counters reset on each query, so the totals are summed here.
    private var uplinkTotal = 0L
    private var downlinkTotal = 0L

    fun isRunning(): Boolean = controller?.isRunning == true

    fun startService(context: Context, guid: String) {
        pendingGuid = guid
        context.startService(Intent(context, CoreService::class.java))
    }

    fun stopService(context: Context) {
        stopCore()
        context.stopService(Intent(context, CoreService::class.java))
    }

    /** Delay of the server [guid] measured by the core with that server's own config, -1 on failure. */
    suspend fun realPing(guid: String): Long = withContext(Dispatchers.IO) {
        val config = MmkvManager.decodeServerConfig(guid)?.let { CoreConfig.build(it) } ?: return@withContext -1L
        Libv2ray.measureOutboundDelay(config, delayTestUrl())
    }

    /** Milliseconds until the delay-test URL answers with a 2xx or 3xx code through the SOCKS inbound. */
    suspend fun testConnection(): Result<Long> = withContext(Dispatchers.IO) {
        if (!isRunning()) return@withContext Result.failure(IllegalStateException("not running"))
        runCatching {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", CoreConfig.socksPort()))
            val connection = URL(delayTestUrl()).openConnection(proxy) as HttpURLConnection
            try {
                connection.connectTimeout = TEST_TIMEOUT_MS
                connection.readTimeout = TEST_TIMEOUT_MS
                // A redirect already proves the way out works; following it would time another server.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                val start = System.nanoTime()
                val code = connection.responseCode
                // At least 1 ms: a server on this network can answer within the same millisecond.
                val elapsed = maxOf((System.nanoTime() - start) / 1_000_000, 1L)
                if (code !in 200..399) throw IOException("HTTP $code")
                elapsed
            } finally {
                connection.disconnect()
            }
        }
    }

    fun fullConfig(profile: ProfileItem): String? = CoreConfig.build(profile)

    /** Bytes sent and received through the core since the app started. */
    @Synchronized
    fun trafficTotals(): Pair<Long, Long> {
        controller?.let {
            uplinkTotal += it.queryStats(CoreConfig.OUTBOUND_TAG, "uplink")
            downlinkTotal += it.queryStats(CoreConfig.OUTBOUND_TAG, "downlink")
        }
        return uplinkTotal to downlinkTotal
    }

    /**
     * Starts the core with the config of server [guid] (and the Aether engine first for an Aether
     * server); reports Started, or Failed with the reason. Returns whether the core runs.
     */
    internal fun startCore(context: Context, guid: String?): Boolean {
        // One core at a time: a restart or a switch of server stops the running one first.
        if (controller != null) stopCore()
        val profile = guid?.let { MmkvManager.decodeServerConfig(it) }
            ?: return fail("no server selected")
        val config = CoreConfig.build(profile) ?: return fail("no core config for ${profile.configType}")
        // The core's outbound for Aether is the engine's local port, so the engine starts first.
        if (profile.configType == EConfigType.AETHER) {
            if (!AetherCore.start(context, profile)) return fail("Aether engine failed to start")
            aetherStarted = true
        }
        val core = Libv2ray.newCoreController()
        try {
            core.startLoop(config)
        } catch (e: Exception) {
            stopAether()
            return fail(e.message ?: e.toString())
        }
        controller = core
        _events.tryEmit(MainServiceEvent.Started)
        return true
    }

    /** Stops the core if it runs, then the Aether engine, and reports Stopped. */
    internal fun stopCore() {
        val core = controller ?: return
        controller = null
        core.stopLoop()
        stopAether()
        _events.tryEmit(MainServiceEvent.Stopped)
    }

    private fun stopAether() {
        if (aetherStarted) AetherCore.stop()
        aetherStarted = false
    }

    private fun fail(message: String): Boolean {
        LogUtil.e("com.ralvevik.client", "Core failed to start: $message")
        _events.tryEmit(MainServiceEvent.Failed(message))
        return false
    }

    private fun delayTestUrl(): String =
        MmkvManager.decodeSettingsString("pref_delay_test_url", DEFAULT_DELAY_TEST_URL) ?: DEFAULT_DELAY_TEST_URL
}
