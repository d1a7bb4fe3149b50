package com.ralvevik.client.enums

/**
 * Protocol of a stored profile. [value] is what travels in intents and menu actions.
 */
enum class EConfigType(val value: Int) {
    VMESS(1),
    VLESS(2),
    SHADOWSOCKS(3),
    SOCKS(4),
    HTTP(5),
    TROJAN(6),
    WIREGUARD(7),
    HYSTERIA2(8),
    ANYTLS(9),
    AMNEZIAWG(10),
    AETHER(11),
    CUSTOM(12),
    POLICYGROUP(13),
    PROXYCHAIN(14);

    companion object {
        fun fromInt(value: Int): EConfigType? = entries.firstOrNull { it.value == value }
    }
}
