/*
 * Adapts a span function that needs the item into the index-only span callback a lazy grid takes,
 * fetching the item from the captured list.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ralvevik.client.dto.entities.ServersCache

/**
 * Span resolver for server grid items.
 */
class ServerGridSpan(
    private val span: (scope: LazyGridItemSpanScope, index: Int, item: ServersCache) -> GridItemSpan,
    private val items: List<ServersCache>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Throws if the index is outside the captured list.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
