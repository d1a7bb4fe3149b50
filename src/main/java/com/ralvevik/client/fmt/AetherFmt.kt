package com.ralvevik.client.fmt

import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.AetherProtocol
import com.ralvevik.client.enums.AetherPsiphon
import com.ralvevik.client.enums.AetherTor
import com.ralvevik.client.extension.nullIfBlank
import java.net.Inet6Address
import java.net.InetAddress

/** Checks and tidies the Aether fields of a profile before it is saved or started. */
object AetherFmt {
    /** What keeps a profile from starting, in the order [normalize] checks it. */
    enum class Problem {
        PSIPHON_NEEDS_MASQUE,
        TOR_NEEDS_MASQUE,
        TOR_PSIPHON_CONFLICT,
        TOR_BRIDGES_MISSING,
        INVALID_EXIT_LOC,
        INVALID_DNS,
        INVALID_PEER,
        INVALID_HOP,
        SHARED_HOP,
        INVALID_LISTEN_PORT,
    }

    private val HOSTNAME = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*")
    private val NUMERIC = Regex("[0-9.]+")
    private val IPV4 = Regex("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")
    private val COUNTRY = Regex("[A-Z]{2}")

    /**
     * Tidies [config] in place (trimmed text, canonical carrier and protocol values, upper-case
     * exit country, one comma-separated DNS list), then returns its first problem, or null when
     * it can be started. Hidden fields (hops of a one-hop protocol, bridges with Tor off) are not
     * checked.
     */
    fun normalize(config: ProfileItem): Problem? {
        val protocol = AetherProtocol.fromString(config.aetherProtocol)
        val psiphon = AetherPsiphon.fromString(config.aetherPsiphon)
        val tor = AetherTor.fromString(config.aetherTor)
        config.aetherProtocol = protocol.value
        config.aetherPsiphon = psiphon.value.takeIf { psiphon != AetherPsiphon.OFF }
        config.aetherTor = tor.value.takeIf { tor != AetherTor.OFF }
        config.aetherTorBridges = config.aetherTorBridges?.trim()?.lowercase()
        config.aetherExitLoc = config.aetherExitLoc?.trim()?.uppercase()?.nullIfBlank()
        config.aetherDns = config.aetherDns?.split(',', ' ', '\n')?.filter { it.isNotBlank() }?.joinToString(",")?.nullIfBlank()
        config.server = config.server?.trim()
        config.serverPort = config.serverPort?.trim()
        config.aetherWiwOuter = config.aetherWiwOuter?.trim()?.lowercase()?.nullIfBlank()
        config.aetherWiwInner = config.aetherWiwInner?.trim()?.lowercase()?.nullIfBlank()
        config.aetherListenPort = config.aetherListenPort?.trim()?.nullIfBlank()

        val server = config.server.orEmpty()
        val hops = if (protocol.twoHops) listOfNotNull(config.aetherWiwOuter, config.aetherWiwInner) else emptyList()
        val listenPort = config.aetherListenPort
        return when {
            psiphon == AetherPsiphon.REVERSE && !protocol.overMasque -> Problem.PSIPHON_NEEDS_MASQUE
            tor == AetherTor.REVERSE && !protocol.overMasque -> Problem.TOR_NEEDS_MASQUE
            // Both carriers only as Tor chain with Psiphon reverse, or Tor reverse with Psiphon chain.
            tor != AetherTor.OFF && psiphon != AetherPsiphon.OFF &&
                !(tor == AetherTor.CHAIN && psiphon == AetherPsiphon.REVERSE) &&
                !(tor == AetherTor.REVERSE && psiphon == AetherPsiphon.CHAIN) -> Problem.TOR_PSIPHON_CONFLICT
            tor != AetherTor.OFF && config.aetherTorBridges == "own" && config.aetherTorBridgeLines.isNullOrBlank() ->
                Problem.TOR_BRIDGES_MISSING
            config.aetherExitLoc?.matches(COUNTRY) == false -> Problem.INVALID_EXIT_LOC
            config.aetherDns?.split(',')?.all { isIpAddress(it) } == false -> Problem.INVALID_DNS
            server.isNotEmpty() && (!isHost(server) || !isPort(config.serverPort)) -> Problem.INVALID_PEER
            hops.any { parseEndpoint(it) == null } -> Problem.INVALID_HOP
            hops.size == 2 && parseEndpoint(hops[0]) == parseEndpoint(hops[1]) -> Problem.SHARED_HOP
            listenPort != null && !isPort(listenPort) -> Problem.INVALID_LISTEN_PORT
            else -> null
        }
    }

    /** Host and port of "host:port" ("[v6]:port" too), or null when it does not parse. */
    fun parseEndpoint(text: String): Pair<String, Int>? {
        val colon = text.lastIndexOf(':')
        if (colon <= 0) return null
        val host = text.substring(0, colon).removePrefix("[").removeSuffix("]")
        val port = text.substring(colon + 1)
        return if (isHost(host) && isPort(port)) host to port.toInt() else null
    }

    /** "host:port", with an IPv6 host in brackets. */
    fun formatEndpoint(host: String, port: Int): String = if (':' in host) "[$host]:$port" else "$host:$port"

    private fun isPort(text: String?): Boolean = text?.toIntOrNull()?.let { it in 1..65535 } == true

    private fun isHost(text: String): Boolean =
        isIpAddress(text) || (text.matches(HOSTNAME) && !text.matches(NUMERIC))

    /** An IPv4 or IPv6 literal. */
    private fun isIpAddress(text: String): Boolean {
        IPV4.matchEntire(text)?.let { match -> return match.groupValues.drop(1).all { it.toInt() <= 255 } }
        if (':' !in text) return false
        // In brackets the text is taken only as an IPv6 literal, never looked up as a name.
        return try {
            InetAddress.getByName("[$text]") is Inet6Address
        } catch (e: Exception) {
            false
        }
    }
}
