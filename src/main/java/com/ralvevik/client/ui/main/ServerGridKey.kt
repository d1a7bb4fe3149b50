package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache

/**
 * Stable key resolver for server grid items.
 */
class ServerGridKey(
    private val key: (index: Int, item: ServersCache) -> Any,
    private val items: List<ServersCache>,
) : (Int) -> Any {
    /**
     * Looks up the item by index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
