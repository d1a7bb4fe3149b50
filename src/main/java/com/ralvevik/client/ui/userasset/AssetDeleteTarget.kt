package com.ralvevik.client.ui.userasset

/**
 * Pending delete target for a selected user asset.
 */
data class AssetDeleteTarget(
    val guid: String,
    val name: String
)
