/*
 * Turns a key function over index and subscription into an index-only key lambda for the lazy
 * list.
 */
package com.ralvevik.client.ui.subscription

import com.ralvevik.client.dto.entities.SubscriptionCache

/**
 * 订阅列表项 key
 */
internal class SubSettingItemKey(
    private val key: (Int, SubscriptionCache) -> Any,
    private val items: List<SubscriptionCache>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // Throws when the index is outside items.
        return key(index, items[index])
    }
}
