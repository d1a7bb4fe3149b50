/*
 * Gives the lazy list a content type for each index, and that type is always null.
 */
package com.ralvevik.client.ui.subscription

import com.ralvevik.client.dto.entities.SubscriptionCache

/**
 * 订阅列表项内容类型
 */
internal class SubSettingItemContentType(
    private val items: List<SubscriptionCache>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        return null
    }
}
