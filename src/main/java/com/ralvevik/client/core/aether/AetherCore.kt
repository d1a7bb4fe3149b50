package com.ralvevik.client.core.aether

import aether.AetherEngine
import android.content.Context
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.AetherProtocol
import com.ralvevik.client.extension.nullIfBlank
import com.ralvevik.client.fmt.AetherFmt
import com.ralvevik.client.util.LogUtil

/** Runs the Aether engine for a connected profile, with the options the profile holds. */
object AetherCore {
    private const val DEFAULT_LISTEN_PORT = 40000
    private val OPTION = Regex("--[A-Za-z0-9][A-Za-z0-9-]*(=.*)?", RegexOption.DOT_MATCHES_ALL)

    /**
     * Parses a custom engine command line of options (`--name`, `--name=value` or `--name value`;
     * quotes group words) into `--name[=value]` arguments; null when it does not parse.
     */
    fun ofCommand(command: String): List<String>? {
        val words = mutableListOf<String>()
        val word = StringBuilder()
        var quote: Char? = null
        var inWord = false
        for (c in command) {
            when {
                quote != null -> if (c == quote) quote = null else word.append(c)
                c == '"' || c == '\'' -> {
                    quote = c
                    inWord = true
                }
                c.isWhitespace() -> if (inWord) {
                    words.add(word.toString())
                    word.clear()
                    inWord = false
                }
                else -> {
                    word.append(c)
                    inWord = true
                }
            }
        }
        if (quote != null) return null
        if (inWord) words.add(word.toString())

        val args = mutableListOf<String>()
        var i = 0
        while (i < words.size) {
            val name = words[i]
            if (!name.matches(OPTION)) return null
            val value = words.getOrNull(i + 1)
            if ('=' !in name && value != null && !value.startsWith("--")) {
                args.add("$name=$value")
                i += 2
            } else {
                args.add(name)
                i++
            }
        }
        return args.takeIf { it.isNotEmpty() }
    }

    /** The local port the engine listens on for [item]. */
    fun listenPort(item: ProfileItem): Int =
        item.aetherListenPort?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: DEFAULT_LISTEN_PORT

    /** The engine's arguments for [item]: its fields, its protocol's identity, then its custom command. */
    fun args(context: Context, item: ProfileItem): List<String> {
        val protocol = AetherProtocol.fromString(item.aetherProtocol)
        val identity = AetherIdentityManager.status(context, protocol).primary
        val masque = protocol == AetherProtocol.MASQUE
        val psiphon = item.aetherPsiphon != null
        val tor = item.aetherTor != null
        val options = listOf(
            "protocol" to protocol.value,
            "bind" to AetherFmt.formatEndpoint("127.0.0.1", listenPort(item)),
            "endpoint" to item.server?.nullIfBlank()?.let { host ->
                item.serverPort?.toIntOrNull()?.let { AetherFmt.formatEndpoint(host, it) }
            },
            "device-id" to identity?.deviceId,
            "private-key" to (item.secretKey?.nullIfBlank().takeIf { !masque } ?: identity?.privateKey),
            "transport" to item.aetherTransport.takeIf { protocol.overMasque },
            "scan" to item.aetherScanMode,
            "obfuscation" to item.aetherObfuscation,
            "ip" to item.aetherIpVersion,
            "outer" to item.aetherWiwOuter.takeIf { protocol.twoHops },
            "inner" to item.aetherWiwInner.takeIf { protocol.twoHops },
            "sni" to item.sni.takeIf { masque },
            "path" to item.path.takeIf { masque },
            "peer-public-key" to item.publicKey.takeIf { !masque },
            "preshared-key" to item.preSharedKey.takeIf { !masque },
            "address" to item.localAddress.takeIf { !masque },
            "reserved" to item.reserved.takeIf { !masque },
            "mtu" to item.mtu?.toString().takeIf { !masque },
            "fragment-size" to item.aetherFragmentSize.takeIf { item.aetherFragment == true },
            "fragment-delay" to item.aetherFragmentDelay.takeIf { item.aetherFragment == true },
            "ech" to "true".takeIf { item.aetherEch == true },
            "dns" to item.aetherDns,
            "exit" to item.aetherExitLoc,
            "psiphon" to item.aetherPsiphon,
            "psiphon-mode" to item.aetherPsiphonMode.takeIf { psiphon },
            "psiphon-cdn-ips" to item.aetherPsiphonCdnIps.takeIf { psiphon },
            "psiphon-cdn-sni" to item.aetherPsiphonCdnSni.takeIf { psiphon },
            "psiphon-cdn-sets" to item.aetherPsiphonCdnSets.takeIf { psiphon },
            "psiphon-region" to item.aetherPsiphonRegion.takeIf { psiphon },
            "psiphon-bundled-list" to "false".takeIf { psiphon && item.aetherPsiphonBundledList == false },
            "tor" to item.aetherTor,
            "tor-bridges" to item.aetherTorBridges.takeIf { tor },
            "tor-bridge-lines" to item.aetherTorBridgeLines.takeIf { tor && item.aetherTorBridges == "own" },
            "tor-relays" to item.aetherTorRelays.takeIf { tor },
        )
        return options.mapNotNull { (name, value) -> value?.nullIfBlank()?.let { "--$name=$it" } } +
            item.aetherCommand?.nullIfBlank()?.let { ofCommand(it) }.orEmpty()
    }

    /** Checks [item] and starts the engine on its listen port; false when it cannot be started. */
    fun start(context: Context, item: ProfileItem): Boolean {
        val command = item.aetherCommand?.nullIfBlank()
        if (command != null && ofCommand(command) == null || AetherFmt.normalize(item) != null) return false
        return try {
            AetherEngine.start(listenPort(item), args(context, item))
            true
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "AetherCore: engine failed to start", e)
            false
        }
    }

    fun stop() {
        AetherEngine.stop()
    }
}
