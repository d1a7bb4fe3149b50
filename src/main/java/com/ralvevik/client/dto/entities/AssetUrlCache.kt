package com.ralvevik.client.dto.entities

/** A user asset file and the URL it is downloaded from. */
data class AssetUrlCache(val guid: String, val remarks: String, val url: String)
