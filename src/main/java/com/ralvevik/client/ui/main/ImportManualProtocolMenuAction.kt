/*
 * Pairs each manually importable protocol with a label string resource and a MainAction asking for
 * a manual import of the matching EConfigType value.
 */
package com.ralvevik.client.ui.main

import androidx.annotation.StringRes
import com.ralvevik.client.R
import com.ralvevik.client.enums.EConfigType

/**
 * Each constant builds its ImportManually action once, when the enum class initialises, so every
 * use of an entry shares that one instance. Adding a protocol needs a new constant with both a
 * label resource and an EConfigType value.
 */
enum class ImportManualProtocolMenuAction(
    @param:StringRes val labelRes: Int,
    val action: MainAction,
) {
    /**
     * Declaration order sets the ordinals and the order of entries: Vmess has ordinal 0 and
     * Aether, the eleventh constant, has ordinal 10.
     */
    Vmess(
        labelRes = R.string.menu_item_import_config_manually_vmess,
        action = MainAction.ImportManually(EConfigType.VMESS.value),
    ),
    Vless(
        labelRes = R.string.menu_item_import_config_manually_vless,
        action = MainAction.ImportManually(EConfigType.VLESS.value),
    ),
    Shadowsocks(
        labelRes = R.string.menu_item_import_config_manually_ss,
        action = MainAction.ImportManually(EConfigType.SHADOWSOCKS.value),
    ),
    Socks(
        labelRes = R.string.menu_item_import_config_manually_socks,
        action = MainAction.ImportManually(EConfigType.SOCKS.value),
    ),
    Http(
        labelRes = R.string.menu_item_import_config_manually_http,
        action = MainAction.ImportManually(EConfigType.HTTP.value),
    ),
    Trojan(
        labelRes = R.string.menu_item_import_config_manually_trojan,
        action = MainAction.ImportManually(EConfigType.TROJAN.value),
    ),
    WireGuard(
        labelRes = R.string.menu_item_import_config_manually_wireguard,
        action = MainAction.ImportManually(EConfigType.WIREGUARD.value),
    ),
    Hysteria2(
        labelRes = R.string.menu_item_import_config_manually_hysteria2,
        action = MainAction.ImportManually(EConfigType.HYSTERIA2.value),
    ),
    AnyTLS(
        labelRes = R.string.menu_item_import_config_manually_anytls,
        action = MainAction.ImportManually(EConfigType.ANYTLS.value),
    ),
    AmneziaWG(
        labelRes = R.string.menu_item_import_config_manually_amneziawg,
        action = MainAction.ImportManually(EConfigType.AMNEZIAWG.value),
    ),
    /**
     * Adding a constant after this last one leaves the ordinals of all existing entries unchanged.
     */
    Aether(
        labelRes = R.string.menu_item_import_config_manually_aether,
        action = MainAction.ImportManually(EConfigType.AETHER.value),
    ),
}
