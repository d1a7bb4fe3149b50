/*
 * Fetches a release JSON from a URL that a setting can change, reads its tag, and compares that
 * tag with this build's version name. checkForUpdate runs latestRelease on the IO dispatcher and
 * turns an IOException into a failed Result, so a successful null means this build is up to date.
 * Every problem in reading the reply is raised as an IOException, which keeps the caller to one
 * failure path.
 */
package com.ralvevik.client.handler

import com.google.gson.JsonObject
import com.ralvevik.client.BuildConfig
import com.ralvevik.client.dto.CheckUpdateResult
import com.ralvevik.client.util.JsonUtil
import com.ralvevik.client.util.LogUtil
import com.ralvevik.client.util.Utils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the release feed for the latest version. */
object UpdateChecker {
    private const val DEFAULT_UPDATE_CHECK_URL = "https://api.github.com/repos/ralvevik/client/releases/latest"

    /**
     * The latest release when it is newer than this build, else null; a failure when the feed
     * cannot be read or names no version.
     */
    suspend fun checkForUpdate(): Result<CheckUpdateResult?> = withContext(Dispatchers.IO) {
        try {
            Result.success(latestRelease())
        } catch (e: IOException) {
            LogUtil.w("com.ralvevik.client", "Update check failed: ${e.message}")
            Result.failure(e)
        }
    }

    private fun latestRelease(): CheckUpdateResult? {
        // The setting replaces the feed URL, and a stored null still falls back to the default.
        val url = MmkvManager.decodeSettingsString("pref_update_check_url", DEFAULT_UPDATE_CHECK_URL) ?: DEFAULT_UPDATE_CHECK_URL
        val body = Utils.getUrlText(url, 15000)
        // Text that is not a JSON object is reported as a failure, with the body in the message.
        val json = JsonUtil.fromJsonSafe(body, JsonObject::class.java) ?: throw IOException("not a release: $body")
        // A tag such as "v1.10.2" becomes "1.10.2"; a missing or non-string tag throws, and
        // checkForUpdate reports that as a failure.
        val latest = json.get("tag_name")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.removePrefix("v")
            ?: throw IOException("no tag_name in the release")
        if (!isNewer(latest, BuildConfig.VERSION_NAME)) return null
        // html_url is optional, so a release without a string html_url still yields a result, with
        // a null link.
        return CheckUpdateResult(latest, json.get("html_url")?.takeIf { it.isJsonPrimitive }?.asString)
    }

    /** Compares dotted numeric versions part by part; a missing part counts as 0. */
    private fun isNewer(latest: String, current: String): Boolean {
        // Each part keeps only its leading digits: "2-beta" counts as 2, and "rc1" counts as 0.
        val latestParts = latest.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val currentParts = current.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
            val latestPart = latestParts.getOrElse(i) { 0 }
            val currentPart = currentParts.getOrElse(i) { 0 }
            // The first differing part decides: 1.10.0 against 1.9.5 compares 10 with 9 and is
            // newer, while 1.2 against 1.2.0 never differs and returns false.
            if (latestPart != currentPart) return latestPart > currentPart
        }
        return false
    }
}
