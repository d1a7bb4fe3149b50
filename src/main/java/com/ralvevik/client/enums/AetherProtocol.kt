package com.ralvevik.client.enums

/**
 * Egress protocol of an Aether profile; [value] is its entry in the aether_protocols array.
 * [overMasque]: the tunnel runs over MASQUE (and takes a transport); [twoHops]: traffic passes an
 * outer and an inner hop.
 */
enum class AetherProtocol(val value: String, val overMasque: Boolean, val twoHops: Boolean) {
    WG("wg", false, false),
    MASQUE("masque", true, false),
    WIW("wiw", false, true),
    MASQUE_WIW("masque-wiw", true, true);

    companion object {
        /** The entry for [value]; WireGuard, the editor's default, when none matches. */
        fun fromString(value: String?): AetherProtocol =
            entries.firstOrNull { it.value.equals(value?.trim(), ignoreCase = true) } ?: WG
    }
}
