/*
 * Keeps all persistent state in five MMKV instances, one each for the main lists, profiles, test
 * results, subscriptions and settings, with each profile or subscription stored as a JSON string
 * under its guid or id. Order lives apart from the items, in two JSON arrays in the main storage.
 * Encoding a new profile or subscription appends its key to its array, and removing one takes the
 * key out, so callers never edit the arrays themselves. A profile belongs to a subscription only
 * through its subscriptionId field, which is how a group's servers are found and removed.
 */
package com.ralvevik.client.handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.ServerAffiliationInfo
import com.ralvevik.client.dto.entities.SubscriptionCache
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.util.JsonUtil
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * All persistent state: server profiles with their order and test results, subscriptions with
 * their order, the selected server and the settings.
 */
object MmkvManager {
    /**
     * Always in the subscription list: decodeSubsList puts it first when it is missing, and
     * decodeSubscription gives it a name even when nothing is stored under it.
     */
    const val DEFAULT_SUBSCRIPTION_ID = "__default_subscription__"
    private const val DEFAULT_SUBSCRIPTION_REMARKS = "Default"

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SERVER_LIST = "SERVER_LIST"
    private const val KEY_SUB_LIST = "SUB_LIST"

    /**
     * Getters, not fields: each access asks MMKV for the instance by its id, and
     * MULTI_PROCESS_MODE lets several processes of the app share the same files.
     */
    private val mainStorage get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    private val profileStorage get() = MMKV.mmkvWithID("PROFILE_CONFIG", MMKV.MULTI_PROCESS_MODE)
    private val serverAffStorage get() = MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE)
    private val settingsStorage get() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)

    // region settings

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsLong(key: String, defaultValue: Long): Long = settingsStorage.decodeLong(key, defaultValue)

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun encodeSettings(key: String, value: Boolean) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Long) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: String?) = settingsStorage.encode(key, value)

    /** A Compose state of a boolean setting; every write to it is stored at once. */
    @Composable
    fun rememberMmkvBool(key: String, defaultValue: Boolean): MutableState<Boolean> = remember(key) {
        // The state starts from the stored value and is read once per key, because remember is
        // keyed on the key.
        val state = mutableStateOf(decodeSettingsBool(key, defaultValue))
        // Delegation keeps every other MutableState member of the wrapped state and replaces only
        // the value setter, so a write lands in both the state and the settings storage while
        // reads still go through the state Compose observes.
        object : MutableState<Boolean> by state {
            override var value: Boolean
                get() = state.value
                set(value) {
                    state.value = value
                    encodeSettings(key, value)
                }
        }
    }

    // endregion

    // region servers

    /** Every stored server guid, in the order the lists show them. */
    fun decodeAllServerList(): MutableList<String> = decodeList(mainStorage.decodeString(KEY_SERVER_LIST))

    /**
     * Replaces the whole stored order with one JSON array, the form that decodeList reads back.
     */
    fun encodeAllServerList(guids: List<String>) {
        mainStorage.encode(KEY_SERVER_LIST, JsonUtil.toJson(guids))
    }

    /** The guids of one subscription's servers, in list order. */
    fun decodeServerList(subscriptionId: String): List<String> =
        decodeAllServerList().filter { decodeServerConfig(it)?.subscriptionId == subscriptionId }

    /**
     * Returns null for a blank guid, for a guid with nothing stored, and for stored JSON that
     * fromJsonSafe does not turn into a ProfileItem; decodeServerList calls this once for every
     * guid in the list.
     */
    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        return profileStorage.decodeString(guid)?.let { JsonUtil.fromJsonSafe(it, ProfileItem::class.java) }
    }

    /** Stores [config] under [guid], or under a new guid when [guid] is blank; returns the guid. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A new key is a random UUID with its four dashes removed, so it is 32 hex characters.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        profileStorage.encode(key, JsonUtil.toJson(config))
        val list = decodeAllServerList()
        // Re-encoding an existing guid keeps its place in the order; only a new key is appended at
        // the end.
        if (key !in list) {
            list.add(key)
            encodeAllServerList(list)
        }
        // The first server stored becomes the selected one, so connecting has a target at once.
        if (getSelectServer().isNullOrBlank()) setSelectServer(key)
        return key
    }

    /**
     * Clears the selection, the list entry, the profile and its test result, so nothing keyed by
     * the guid is left behind.
     */
    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // Removing the selected server leaves no selection rather than a guid that points nowhere.
        if (getSelectServer() == guid) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        encodeAllServerList(decodeAllServerList().filter { it != guid })
        profileStorage.removeValueForKey(guid)
        serverAffStorage.removeValueForKey(guid)
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    /**
     * Null when the guid has no stored result or its JSON does not read as ServerAffiliationInfo.
     */
    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        serverAffStorage.decodeString(guid)?.let { JsonUtil.fromJsonSafe(it, ServerAffiliationInfo::class.java) }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        // Creates an empty info when none is stored, so the first test of a server still saves its
        // delay.
        val info = decodeServerAffiliationInfo(guid) ?: ServerAffiliationInfo()
        info.testDelayMillis = testResult
        serverAffStorage.encode(guid, JsonUtil.toJson(info))
    }

    /**
     * An empty list clears nothing; only null stands for every server.
     */
    fun clearAllTestDelayResults(guids: List<String>?) {
        // null means every server; the test result is all the affiliation info holds.
        (guids ?: decodeAllServerList()).forEach { serverAffStorage.removeValueForKey(it) }
    }

    // endregion

    // region subscriptions

    /** Subscription ids in tab order; the default group always exists and starts first. */
    fun decodeSubsList(): List<String> {
        // decodeList gives a mutable list, so the default id can be put in front in place.
        val ids = decodeList(mainStorage.decodeString(KEY_SUB_LIST))
        // The repair is written back at once: a stored [a, b] is returned and saved as [default,
        // a, b]. A default id already stored further down keeps its place.
        if (DEFAULT_SUBSCRIPTION_ID !in ids) {
            ids.add(0, DEFAULT_SUBSCRIPTION_ID)
            encodeSubsList(ids)
        }
        return ids
    }

    fun encodeSubsList(ids: List<String>) {
        mainStorage.encode(KEY_SUB_LIST, JsonUtil.toJson(ids))
    }

    /**
     * Ids with no stored item are dropped, except the default group, which decodeSubscription
     * always fills in; the order follows the subscription list.
     */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        decodeSubsList().mapNotNull { id -> decodeSubscription(id)?.let { SubscriptionCache(id, it) } }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? {
        if (subscriptionId.isBlank()) return null
        return subStorage.decodeString(subscriptionId)?.let { JsonUtil.fromJsonSafe(it, SubscriptionItem::class.java) }
            // The default group has no stored item until it is edited, yet it always has a name.
            ?: if (subscriptionId == DEFAULT_SUBSCRIPTION_ID) SubscriptionItem(remarks = DEFAULT_SUBSCRIPTION_REMARKS) else null
    }

    /** Stores [subItem] under [subId], or under a new id when [subId] is blank; returns the id. */
    fun encodeSubscription(subId: String, subItem: SubscriptionItem): String {
        val key = subId.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        subStorage.encode(key, JsonUtil.toJson(subItem))
        // decodeSubsList already holds the default id, so writing the list here also stores that
        // id if it was missing.
        val ids = decodeSubsList().toMutableList()
        // Re-encoding an existing id keeps its tab position.
        if (key !in ids) {
            ids.add(key)
            encodeSubsList(ids)
        }
        return key
    }

    /** Removes the subscription and its servers. */
    fun removeSubscription(subId: String) {
        // Servers first: decodeServerList finds them by their subscription id.
        decodeServerList(subId).forEach { removeServer(it) }
        subStorage.removeValueForKey(subId)
        // The default id comes back on the next decodeSubsList, so removing the default group only
        // clears its stored item and its servers.
        encodeSubsList(decodeSubsList().filter { it != subId })
    }

    // endregion

    private fun decodeList(json: String?): MutableList<String> =
        json?.let { JsonUtil.fromJsonSafe(it, Array<String>::class.java) }?.toMutableList() ?: mutableListOf()
}
