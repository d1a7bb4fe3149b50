package com.ralvevik.client.dto

/** One tab of the main screen: a subscription group id and its display name. */
data class GroupMapItem(val id: String, val remarks: String)
