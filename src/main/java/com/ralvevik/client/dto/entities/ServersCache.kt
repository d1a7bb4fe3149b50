package com.ralvevik.client.dto.entities

/** One server as listed on the main screen: its profile, last test delay and country. */
data class ServersCache(
    val guid: String,
    val profile: ProfileItem,
    val testDelayMillis: Long = 0L,
    val country: String? = null,
)
