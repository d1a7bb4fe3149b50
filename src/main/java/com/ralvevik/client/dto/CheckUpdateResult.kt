package com.ralvevik.client.dto

/** The latest published version and the page that offers it. */
data class CheckUpdateResult(
    val latestVersion: String? = null,
    val releaseUrl: String? = null,
)
