/*
 * Shared string constants: one action name and two extra keys, for a single selected subscription
 * id or several.
 */
package com.ralvevik.client.ui.main

object SubscriptionNavigation {
    const val ACTION_OPEN_SUBSCRIPTION = "com.ralvevik.client.action.OPEN_SUBSCRIPTION"
    const val EXTRA_SUBSCRIPTION_ID = "selected_subscription_id"
    const val EXTRA_SUBSCRIPTION_IDS = "selected_subscription_ids"
}
