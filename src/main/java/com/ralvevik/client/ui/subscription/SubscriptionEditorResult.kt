/*
 * Holds the string key for the extra that carries the selected subscription id.
 */
package com.ralvevik.client.ui.subscription

object SubscriptionEditorResult {
    const val EXTRA_SUBSCRIPTION_ID = "selected_subscription_id"
}
