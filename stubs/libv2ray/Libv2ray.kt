/*
 * Stand-in for the Go proxy core library (libv2ray, not built here). Only the calls the app
 * makes. It reads the JSON config it is given, checks that the first outbound's server answers a
 * TCP connect, listens on the first inbound as a SOCKS5 server (no authentication, CONNECT only)
 * and relays each connection directly to the requested destination, counting the bytes each way.
 * It speaks none of the outbound protocols: the outbound is only used to fail like the real core
 * when the server is unreachable and to measure a delay (the time to open a TCP connection to it).
 */
package libv2ray

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

object Libv2ray {
    private const val CONNECT_TIMEOUT_MS = 3000

    fun newCoreController(): CoreController = CoreController()

    /**
     * Milliseconds (at least 1) to open a TCP connection to the outbound server of [configJson],
     * or -1 when it fails. [url] is what the real core fetches; the stand-in does not use it.
     */
    fun measureOutboundDelay(configJson: String, url: String): Long = try {
        val address = outboundAddress(JSONObject(configJson))
        val start = System.nanoTime()
        Socket().use { it.connect(address, CONNECT_TIMEOUT_MS) }
        maxOf((System.nanoTime() - start) / 1_000_000, 1L)
    } catch (e: Exception) {
        -1L
    }

    /** Address and port of the config's first outbound: vnext, servers, or a peer's endpoint. */
    internal fun outboundAddress(config: JSONObject): InetSocketAddress {
        val settings = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
        val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.getJSONObject(0)
        if (server != null) return InetSocketAddress(server.getString("address"), server.getInt("port"))
        val endpoint = settings.getJSONArray("peers").getJSONObject(0).getString("endpoint")
        return InetSocketAddress(
            endpoint.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
            endpoint.substringAfterLast(':').toInt(),
        )
    }

    internal fun checkOutbound(address: InetSocketAddress) {
        try {
            Socket().use { it.connect(address, CONNECT_TIMEOUT_MS) }
        } catch (e: IOException) {
            throw IOException("outbound ${address.hostString}:${address.port} unreachable: ${e.message}", e)
        }
    }
}

class CoreController internal constructor() {
    private var relay: SocksRelay? = null
    private var outboundTag = ""
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()

    val isRunning: Boolean
        get() = relay?.isOpen == true

    /** Starts the core from [configJson]; throws when the config is bad, the outbound does not answer or the port is taken. */
    @Synchronized
    fun startLoop(configJson: String) {
        val config = JSONObject(configJson)
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        outboundTag = config.getJSONArray("outbounds").getJSONObject(0).optString("tag")
        Libv2ray.checkOutbound(Libv2ray.outboundAddress(config))
        relay = SocksRelay(inbound.getInt("port"), inbound.optString("listen", "127.0.0.1"), uplink, downlink)
    }

    /** Closes the inbound and every open connection, both client and destination sides. */
    @Synchronized
    fun stopLoop() {
        relay?.close()
        relay = null
    }

    /**
     * Bytes relayed through the outbound [tag] since the last query ([direct] is "uplink" or
     * "downlink"); the counter restarts from 0 on each query, as the real core's does.
     */
    fun queryStats(tag: String, direct: String): Long {
        if (tag != outboundTag) return 0L
        return (if (direct == "uplink") uplink else downlink).getAndSet(0L)
    }
}

/**
 * A SOCKS5 server on [listen]:[port] (no authentication, CONNECT only) that relays each
 * connection directly to the requested destination, adding the bytes each way to [uplink] and
 * [downlink]. The Aether engine stand-in relays through it too.
 */
class SocksRelay(port: Int, listen: String, private val uplink: AtomicLong, private val downlink: AtomicLong) {
    private val server = ServerSocket(port, 50, InetAddress.getByName(listen))
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

    val isOpen: Boolean
        get() = !server.isClosed

    init {
        thread(isDaemon = true, name = "socks-relay") {
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                connections.add(client)
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    /** Closes the listener and every open connection, both client and destination sides. */
    fun close() {
        server.close()
        connections.forEach { runCatching { it.close() } }
        connections.clear()
    }

    /** One SOCKS5 connection: no-auth greeting, a CONNECT request, then bytes both ways. */
    private fun serve(client: Socket) {
        client.use {
            try {
                val input = DataInputStream(client.getInputStream())
                val output = client.getOutputStream()
                if (input.readUnsignedByte() != 5) return
                input.readFully(ByteArray(input.readUnsignedByte()))
                output.write(byteArrayOf(5, 0))
                // Version, command, reserved, address type; then the address and the port.
                val head = ByteArray(4).also { input.readFully(it) }
                val host = when (head[3].toInt()) {
                    1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                    3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                    4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
                    else -> return
                }
                val port = input.readUnsignedShort()
                if (head[1].toInt() != 1) {
                    output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
                    return
                }
                val remote = try {
                    Socket(host, port)
                } catch (e: IOException) {
                    output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
                    return
                }
                connections.add(remote)
                remote.use {
                    output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    val back = thread(isDaemon = true) { relay(remote, client, downlink) }
                    relay(client, remote, uplink)
                    back.join()
                }
                connections.remove(remote)
            } catch (e: IOException) {
                // The client went away.
            } finally {
                connections.remove(client)
            }
        }
    }

    /** Copies [from] to [to] until either side closes, adding each chunk to [counter]. */
    private fun relay(from: Socket, to: Socket, counter: AtomicLong) {
        val buffer = ByteArray(8192)
        try {
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
                counter.addAndGet(count.toLong())
            }
            to.shutdownOutput()
        } catch (e: IOException) {
            // Either side closed.
        }
    }
}
