package com.ralvevik.client.ui.userasset

/**
 * Size and last-modified time of an asset file.
 */
data class AssetFileMetadata(
    val length: Long,
    val lastModified: Long
)
