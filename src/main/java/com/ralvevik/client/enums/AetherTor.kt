package com.ralvevik.client.enums

/** How an Aether profile uses Tor; [value] is its entry in the aether_tors array. */
enum class AetherTor(val value: String) {
    OFF("off"),
    CHAIN("chain"),
    REVERSE("reverse");

    companion object {
        /** The entry for [value]; off, the editor's default, when none matches. */
        fun fromString(value: String?): AetherTor =
            entries.firstOrNull { it.value.equals(value?.trim(), ignoreCase = true) } ?: OFF
    }
}
