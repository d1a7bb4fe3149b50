/*
 * Wraps the key-value storage, string resources and clipboard behind one class, so callers deal in
 * guids, groups and subscriptions rather than storage calls. Reordering rewrites one full server
 * list shared by every group, and it touches only the slots of the given group. Sorting builds on
 * that by ordering cached entries and writing them back the same way. Batch import parses text
 * line by line into servers or subscriptions and reports the counts.
 */
package com.ralvevik.client.ui.main

import android.content.Context
import androidx.annotation.StringRes
import com.ralvevik.client.dto.entities.ServersCache
import com.ralvevik.client.dto.entities.SubscriptionCache
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.fmt.ShareLinks
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.util.GeoIPResolver
import com.ralvevik.client.util.Utils
import java.net.URI

/** Stored servers and subscriptions as the main view model reads and changes them. */
class MainDataSource(private val context: Context) {
    /** What one batch import stored. */
    data class ImportResult(val newSubscriptionIds: List<String>, val configCount: Int, val totalCount: Int)

    /**
     * Without arguments the plain overload is used, so a string holding a literal % is not run
     * through formatting.
     */
    fun getString(@StringRes id: Int, vararg args: Any): String =
        if (args.isEmpty()) context.getString(id) else context.getString(id, *args)

    fun getSubscriptions(): List<SubscriptionCache> = MmkvManager.decodeSubscriptions()

    fun getSubsList(): List<String> = MmkvManager.decodeSubsList()

    fun getSelectServer(): String? = MmkvManager.getSelectServer()

    /** The guids of one group, or of every server when [groupId] is empty. */
    fun getServerGuidList(groupId: String): List<String> =
        if (groupId.isEmpty()) MmkvManager.decodeAllServerList() else getGroupServerGuids(groupId)

    fun getGroupServerGuids(groupId: String): List<String> = MmkvManager.decodeServerList(groupId)

    fun removeServer(guid: String) = MmkvManager.removeServer(guid)

    /**
     * Servers are removed one at a time. The count is the list size read before any removal, so 12
     * stored servers return 12.
     */
    fun removeAllServer(): Int {
        val guids = MmkvManager.decodeAllServerList()
        guids.forEach(MmkvManager::removeServer)
        return guids.size
    }

    fun clearAllTestDelayResults(guids: List<String>) = MmkvManager.clearAllTestDelayResults(guids)

    /** Stores [guids] in this order, in the places that the servers of [groupId] hold in the full list. */
    fun encodeServerList(guids: List<String>, groupId: String) {
        // A hash set keeps the membership test in the slot filter constant time for each entry of
        // the full list.
        val moved = guids.toHashSet()
        val all = MmkvManager.decodeAllServerList()
        // One full list holds every group's servers; only this group's slots take the new order,
        // so the other groups keep their places.
        all.indices.filter { all[it] in moved }.forEachIndexed { i, slot -> all[slot] = guids[i] }
        // For all = [a1, b1, a2, b2] and guids = [a2, a1], slots 0 and 2 take a2 and a1, giving
        // [a2, b1, a1, b2], which is written back whole.
        MmkvManager.encodeAllServerList(all)
    }

    /** The stored servers of [guids] with their last test delay and their host's country. */
    fun getServersCache(guids: List<String>): List<ServersCache> = guids.mapNotNull { guid ->
        MmkvManager.decodeServerConfig(guid)?.let { profile ->
            ServersCache(
                guid = guid,
                profile = profile,
                // 0 when never tested; a failed test stores -1.
                testDelayMillis = MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: 0L,
                // The country a GeoIP refresh found, if any; no look-up is made here.
                country = profile.server?.let { GeoIPResolver.countryOf(it) },
            )
        }
    }

    /** Orders the servers of [groupId] by their last test delay, failed and untested last. */
    fun sortByTestResultsForSub(groupId: String) {
        // A guid with no stored config is dropped by getServersCache, so it is not in the moved
        // set and keeps its old slot in the full list.
        val sorted = getServersCache(getGroupServerGuids(groupId)).sortedWith(TestDelayComparator()).map { it.guid }
        encodeServerList(sorted, groupId)
    }

    /** Copies the share links of [guids] to the clipboard, one a line; returns how many. */
    fun shareNonCustomConfigsToClipboard(guids: List<String>): Int {
        // Types without a share link, such as a custom config, are left out.
        val links = guids.mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let(ShareLinks::toUri) }
        // With no links, the clipboard is left as it was and 0 is returned.
        if (links.isNotEmpty()) Utils.setClipboard(context, links.joinToString("\n"))
        return links.size
    }

    /**
     * Imports [text] (plain or base64 lines): each share link becomes a server of [groupId], each
     * other http(s) URL a new subscription. Without [append] the group's servers are replaced.
     */
    fun importBatchConfig(text: String, groupId: String, append: Boolean): ImportResult {
        // Taken as base64 only when the decoded text holds links, as plain text can decode to garbage.
        val lines = (Utils.decodeBase64(text)?.takeIf { it.contains("://") } ?: text)
            .lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Removal comes before any line is parsed, so a replace with text that yields nothing
        // still empties the group.
        if (!append) getGroupServerGuids(groupId).forEach(MmkvManager::removeServer)
        val newSubscriptionIds = ArrayList<String>()
        var configCount = 0
        for (line in lines) {
            // A share link comes first: an http link with no path is an HTTP server, not a subscription.
            val profile = ShareLinks.parse(line)
            // Only a line that is not a share link is tried as a URL; a line that is neither is
            // skipped and not counted.
            if (profile == null && Utils.isValidUrl(line)) {
                // The new subscription is named after the URL's host, and the id that
                // encodeSubscription returns is collected for the caller.
                val item = SubscriptionItem(remarks = URI(line).host, url = line)
                newSubscriptionIds.add(MmkvManager.encodeSubscription("", item))
            } else if (profile != null) {
                // The server is assigned to the target group before it is stored.
                profile.subscriptionId = groupId
                // A blank guid stores the server under a new one.
                MmkvManager.encodeServerConfig("", profile)
                configCount++
            }
        }
        // totalCount is the two counts added together, so two subscriptions and five servers give
        // 7.
        return ImportResult(newSubscriptionIds, configCount, newSubscriptionIds.size + configCount)
    }
}
