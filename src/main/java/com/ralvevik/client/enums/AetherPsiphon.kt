package com.ralvevik.client.enums

/** How an Aether profile uses Psiphon; [value] is its entry in the aether_psiphons array. */
enum class AetherPsiphon(val value: String) {
    OFF("off"),
    CHAIN("chain"),
    REVERSE("reverse");

    companion object {
        /** The entry for [value]; off, the editor's default, when none matches. */
        fun fromString(value: String?): AetherPsiphon =
            entries.firstOrNull { it.value.equals(value?.trim(), ignoreCase = true) } ?: OFF
    }
}
