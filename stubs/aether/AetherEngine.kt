/*
 * Stand-in for the Aether engine library (native code, not built here). Only the calls the app
 * makes: a key pair and the device registration derived from it, TCP connect-time probes of the
 * endpoints it is given, and, while a profile is connected, a local SOCKS5 listener that relays
 * CONNECT requests directly (no tunnel, no authentication).
 */
package aether

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import kotlin.concurrent.thread

object AetherEngine {
    /** A registered device: its id and the tunnel addresses assigned to it. */
    class Registration(val deviceId: String, val ipv4: String, val ipv6: String)

    private var server: ServerSocket? = null

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

    /** Registers the device of [publicKey]; its id and addresses all come from the key's hash. */
    fun register(publicKey: ByteArray): Registration {
        val hash = MessageDigest.getInstance("SHA-256").digest(publicKey)
        val hex = hash.joinToString("") { "%02x".format(it) }
        fun byte(i: Int) = hash[i].toInt() and 0xff
        val deviceId = listOf(0..7, 8..11, 12..15, 16..19, 20..31).joinToString("-") { hex.substring(it) }
        val ipv4 = "172.16.${byte(0)}.${byte(1) % 253 + 2}"
        val ipv6 = "fd01:" + (1..7).joinToString(":") { "%x".format(byte(2 * it) shl 8 or byte(2 * it + 1)) }
        return Registration(deviceId, ipv4, ipv6)
    }

    /** TCP connect time in ms of each "host:port" in [endpoints], -1 for one that does not answer. */
    fun probe(endpoints: List<String>, timeoutMs: Int): List<Long> = endpoints.map { endpoint ->
        try {
            val address = InetSocketAddress(
                endpoint.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
                endpoint.substringAfterLast(':').toInt(),
            )
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(address, timeoutMs)
                (System.nanoTime() - start) / 1_000_000
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Listens on 127.0.0.1:[listenPort] until [stop]. [args] are the engine options built from
     * the profile; the stand-in relays directly whatever they ask for.
     */
    @Synchronized
    fun start(listenPort: Int, args: List<String>) {
        stop()
        val socket = ServerSocket(listenPort, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        thread(isDaemon = true, name = "aether-engine") {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: IOException) {
                    break
                }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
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
                remote.use {
                    output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    val back = thread(isDaemon = true) {
                        pump(remote.getInputStream(), output)
                        runCatching { client.shutdownOutput() }
                    }
                    pump(input, remote.getOutputStream())
                    runCatching { remote.shutdownOutput() }
                    back.join()
                }
            } catch (e: IOException) {
                // The client went away.
            }
        }
    }

    private fun pump(from: InputStream, to: OutputStream) {
        try {
            from.copyTo(to)
        } catch (e: IOException) {
            // Either side closed.
        }
    }
}
