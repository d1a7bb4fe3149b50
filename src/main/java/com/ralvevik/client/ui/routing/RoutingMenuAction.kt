/*
 * Names the ruleset import and export menu actions, and ties each one to the string resource used
 * for its label.
 */
package com.ralvevik.client.ui.routing

import androidx.annotation.StringRes
import com.ralvevik.client.R

internal enum class RoutingMenuAction(@StringRes val labelRes: Int) {
    ImportPredefined(R.string.routing_settings_import_predefined_rulesets),
    ImportClipboard(R.string.routing_settings_import_rulesets_from_clipboard),
    ImportQRCode(R.string.routing_settings_import_rulesets_from_qrcode),
    ExportClipboard(R.string.routing_settings_export_rulesets_to_clipboard)
}
