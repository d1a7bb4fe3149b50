/*
 * Drives subscription updates from three entry points: update for one subscription under its lock,
 * updateDue for the timed pass, and updateAll for every eligible one, all of them ending in
 * syncOne. syncOne reads the item from MmkvManager, fetches the body with the item's headers,
 * decodes and filters the share links, then swaps the group's servers for the new ones and stamps
 * lastUpdated. Each call yields a SubscriptionUpdateResult, and updateAll adds these with plus.
 * Listeners learn of finished updates through updated, and after a timed pass the main screen
 * rebuilds its tabs through SettingsChangeManager.
 */
package com.ralvevik.client.handler

import android.content.Context
import com.ralvevik.client.BuildConfig
import com.ralvevik.client.dto.SubscriptionUpdateResult
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.extension.nullIfBlank
import com.ralvevik.client.fmt.ShareLinks
import com.ralvevik.client.util.LogUtil
import com.ralvevik.client.util.Utils
import java.io.IOException
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

/**
 * Fetches subscriptions and replaces each group's servers with what it lists. The application
 * calls [updateDue] once a minute for the automatic updates.
 */
object SubscriptionUpdater {
    /**
     * The id of each subscription once its update is done. The buffer lets an update go on
     * without waiting for a slow collector.
     */
    val updated = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Updates one subscription under its workflow lock, then tells [updated]. */
    suspend fun update(context: Context, subId: String): SubscriptionUpdateResult =
        // The lock keeps it apart from an edit or delete of the same subscription.
        SubscriptionWorkflowLock.withLock(context, subId) { syncOne(subId) }.also { updated.emit(subId) }

    /**
     * Automatic updates: while "Update subscriptions" is on, updates each enabled subscription
     * with a URL and auto update on whose interval (minutes) has passed since its last update.
     */
    suspend fun updateDue(context: Context) {
        // The switch is read on every call, so turning it off stops the next pass without a
        // restart.
        if (!MmkvManager.decodeSettingsBool("pref_update_subscription", false)) return
        val now = System.currentTimeMillis()
        // The interval is in minutes: 60 makes 3,600,000 ms, so an item with lastUpdated 1,000,000
        // becomes due once now reaches 4,600,000, and a never-updated item with lastUpdated 0 is
        // due at once.
        val due = MmkvManager.decodeSubscriptions().filter { (_, sub) ->
            sub.enabled && sub.autoUpdate && sub.url.isNotBlank() && now - sub.lastUpdated >= sub.updateInterval * 60_000
        }
        // Updates run one after another, each under its own lock, and each emits on updated as it
        // finishes.
        due.forEach { update(context, it.guid) }
        // The main screen rebuilds its tabs and their counts.
        if (due.isNotEmpty()) SettingsChangeManager.makeSetupGroupTab()
    }

    /** Updates one subscription; a disabled one or one without a URL is left as it is. */
    suspend fun syncOne(subId: String): SubscriptionUpdateResult = withContext(Dispatchers.IO) {
        val item = MmkvManager.decodeSubscription(subId)
        // A missing, URL-less or disabled item is left untouched: no fetch, no change to its
        // servers and no new lastUpdated.
        if (item == null || item.url.isBlank() || !item.enabled) return@withContext SubscriptionUpdateResult()
        // A failed fetch returns before anything is removed, so the group keeps its servers.
        val body = try {
            fetch(item)
        } catch (e: IOException) {
            // Only IOException is caught here; fetch reports a non-2xx answer as one too, so an
            // HTTP error also counts as one failure.
            LogUtil.e("com.ralvevik.client", "Subscription update failed: ${item.remarks}", e)
            return@withContext SubscriptionUpdateResult(failureCount = 1)
        }
        // A body may be base64 or plain lines; the decoded text counts only when it holds links.
        val text = Utils.decodeBase64(body)?.takeIf { "://" in it } ?: body
        // An invalid filter filters nothing.
        val filter = item.filter?.nullIfBlank()?.let {
            // Matching ignores case and uses containsMatchIn, so a filter such as "us" keeps a
            // server named "Fast US 1".
            try {
                Regex(it, RegexOption.IGNORE_CASE)
            } catch (e: PatternSyntaxException) {
                null
            }
        }
        // Lines that ShareLinks.parse does not turn into a profile are dropped before the filter
        // tests each remark.
        val profiles = text.lines().mapNotNull { ShareLinks.parse(it) }
            .filter { filter == null || filter.containsMatchIn(it.remarks) }
        // The old servers go only after the fetch has succeeded, and an empty result still clears
        // the group. The new profiles get fresh guids, so old test results do not carry over; if
        // the selected server was in the group, the first new profile becomes the selection.
        MmkvManager.decodeServerList(subId).forEach { MmkvManager.removeServer(it) }
        profiles.forEach {
            // Must be set before encoding, since decodeServerList finds a group's servers only by
            // this field.
            it.subscriptionId = subId
            MmkvManager.encodeServerConfig("", it)
        }
        // Set only after a good fetch, so a failed one is tried again at the next automatic check.
        item.lastUpdated = System.currentTimeMillis()
        // Written back under the same id, so the tab keeps its place.
        MmkvManager.encodeSubscription(subId, item)
        SubscriptionUpdateResult(successCount = 1, configCount = profiles.size)
    }

    /** Updates every enabled subscription that has a URL; the counts add up. */
    suspend fun updateAll(): SubscriptionUpdateResult = MmkvManager.decodeSubscriptions()
        .filter { it.subscription.url.isNotBlank() && it.subscription.enabled }
        .fold(SubscriptionUpdateResult()) { total, sub -> total + syncOne(sub.guid) }

    /** The response body; throws an IOException on a failure or a non-2xx answer. */
    private fun fetch(item: SubscriptionItem): String {
        // One "Name: value" per line.
        val headers = item.requestHeaders.orEmpty().lines().filter { it.substringBefore(':', "").isNotBlank() }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        // Header lines are split at their first colon: "X-Token: a:b" gives X-Token with the value
        // "a:b", and a line with no colon or nothing before it is skipped. A blank user agent
        // field falls back to a name built from this build's version.
        val userAgent = item.userAgent?.nullIfBlank() ?: "AraClient/${BuildConfig.VERSION_NAME}"
        // Added last, so the user agent field wins over a User-Agent line of the headers.
        return Utils.getUrlText(item.url.trim(), 15000, headers + ("User-Agent" to userAgent))
    }
}
