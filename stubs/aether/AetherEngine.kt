/*
 * Stand-in for the Aether engine library (native code, not built here). Only the calls the app
 * makes: a key pair and the device registration derived from it, TCP connect-time probes of the
 * endpoints it is given, and, while a profile is connected, a local SOCKS5 listener that relays
 * CONNECT requests directly (no tunnel, no authentication).
 */
package aether

import libv2ray.SocksRelay
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

object AetherEngine {
    /** A registered device: its id and the tunnel addresses assigned to it. */
    class Registration(val deviceId: String, val ipv4: String, val ipv6: String)

    private var relay: SocksRelay? = null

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
     * Listens on 127.0.0.1:[listenPort] until [stop], relaying like the core stand-in. [args] are
     * the engine options built from the profile; the stand-in relays directly whatever they ask for.
     */
    @Synchronized
    fun start(listenPort: Int, args: List<String>) {
        stop()
        relay = SocksRelay(listenPort, "127.0.0.1", AtomicLong(), AtomicLong())
    }

    @Synchronized
    fun stop() {
        relay?.close()
        relay = null
    }
}
