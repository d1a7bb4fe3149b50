/*
 * Lists the two subscription share options, each with a string resource for its label.
 */
package com.ralvevik.client.ui.subscription

import com.ralvevik.client.R

internal enum class SubscriptionShareAction(val labelRes: Int) {
    QRCode(R.string.share_subscription_qrcode),
    Clipboard(R.string.share_subscription_clipboard)
}
