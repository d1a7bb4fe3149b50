package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache

/**
 * Stable content type resolver for server grid items.
 */
class ServerGridContentType(
    private val items: List<ServersCache>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The read only checks bounds and throws for an out-of-range index.
        items[index]
        // Every item shares one content type.
        return "server"
    }
}
