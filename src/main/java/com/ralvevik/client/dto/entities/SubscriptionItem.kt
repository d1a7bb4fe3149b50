package com.ralvevik.client.dto.entities

/** A stored subscription: where its server list is fetched from and how. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var userAgent: String? = null,
    var requestHeaders: String? = null,
    var filter: String? = null,
    var announcement: String? = null,
    var creatorMessage: String? = null,
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    var updateInterval: Long = 1440,
    var allowInsecureUrl: Boolean = false,
    var prevProfile: String? = null,
    var nextProfile: String? = null,
    var lastUpdated: Long = 0L,
)
