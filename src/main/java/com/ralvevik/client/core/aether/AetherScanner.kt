package com.ralvevik.client.core.aether

import aether.AetherEngine
import android.content.Context
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.AetherProtocol
import com.ralvevik.client.fmt.AetherFmt
import com.ralvevik.client.handler.MmkvManager

/** Finds the fastest Aether endpoint among the profile's own and those of pref_aether_endpoints. */
object AetherScanner {
    private const val PROBE_TIMEOUT_MS = 2000

    /** The endpoint to connect to and, for a two-hop protocol, the outer and inner hops ("host:port"). */
    class Result(val address: String, val port: Int, val outerHop: String?, val innerHop: String?)

    /** Probes every candidate endpoint, reporting each; null when none answers. */
    fun scan(context: Context, item: ProfileItem, onLine: (String) -> Unit): Result? {
        val protocol = AetherProtocol.fromString(item.aetherProtocol)
        val own = item.server?.trim()?.takeIf { it.isNotEmpty() && !item.serverPort.isNullOrBlank() }
            ?.let { "$it:${item.serverPort?.trim()}" }
        val listed = MmkvManager.decodeSettingsString("pref_aether_endpoints").orEmpty().split(',', '\n', ' ')
        val candidates = (listOfNotNull(own) + listed).filter { it.isNotBlank() }.mapNotNull { text ->
            AetherFmt.parseEndpoint(text.trim()).also { if (it == null) onLine("Skipping $text") }
        }.distinct()
        if (candidates.isEmpty()) {
            onLine("No endpoint to scan")
            return null
        }
        onLine("Probing ${candidates.size} endpoints")
        val names = candidates.map { AetherFmt.formatEndpoint(it.first, it.second) }
        val times = AetherEngine.probe(names, PROBE_TIMEOUT_MS)
        names.forEachIndexed { i, name -> onLine(if (times[i] >= 0) "$name ${times[i]} ms" else "$name no answer") }
        val ranked = candidates.indices.filter { times[it] >= 0 }.sortedBy { times[it] }
        if (ranked.isEmpty()) {
            onLine("No endpoint answered")
            return null
        }
        val best = candidates[ranked[0]]
        onLine("Best ${names[ranked[0]]}")
        val hops = if (protocol.twoHops) ranked.take(2).map { names[it] } else emptyList()
        return Result(best.first, best.second, hops.getOrNull(0), hops.getOrNull(1))
    }

    /** Writes the address and port of [result] into [item], and its hops when it has them. */
    fun apply(item: ProfileItem, result: Result) {
        item.server = result.address
        item.serverPort = result.port.toString()
        if (result.outerHop != null) {
            item.aetherWiwOuter = result.outerHop
            item.aetherWiwInner = result.innerHop
        }
    }
}
