/*
 * Helpers over MmkvManager: one reads every stored profile to collect the remarks of chosen types,
 * the other passes a removal to removeSubscription, whose next list read restores the default id.
 */
package com.ralvevik.client.handler

import com.ralvevik.client.enums.EConfigType

object SettingsManager {
    /** Remarks of the stored profiles of the given types, in list order. */
    fun getProfileRemarks(types: Set<EConfigType>): List<String> =
        MmkvManager.decodeAllServerList()
            .mapNotNull { MmkvManager.decodeServerConfig(it) }
            .filter { it.configType in types }
            .map { it.remarks }

    /** Removes a subscription and its servers; the default group itself always stays. */
    fun removeSubscriptionWithDefault(subId: String) {
        MmkvManager.removeSubscription(subId)
    }
}
