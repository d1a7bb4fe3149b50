package com.ralvevik.client.dto.entities

/** A subscription together with the id it is stored under. */
data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
