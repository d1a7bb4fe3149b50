package com.ralvevik.client.ui.userasset

import com.ralvevik.client.dto.entities.AssetUrlCache

/**
 * UI state of the user asset screen: the assets and their file metadata.
 */
data class UserAssetUiState(
    val assets: List<AssetUrlCache> = emptyList(),
    val fileMetadata: Map<String, AssetFileMetadata> = emptyMap()
)
