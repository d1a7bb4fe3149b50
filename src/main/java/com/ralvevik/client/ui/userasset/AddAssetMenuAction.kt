package com.ralvevik.client.ui.userasset

import com.ralvevik.client.R

/**
 * Actions available from the add-asset menu.
 */
enum class AddAssetMenuAction(
    val labelRes: Int
) {
    /**
     * Entries keep declaration order in values(); labelRes holds a string resource id.
     */
    File(R.string.menu_item_add_file),
    Url(R.string.menu_item_add_url),
    QRCode(R.string.menu_item_scan_qrcode)
}
