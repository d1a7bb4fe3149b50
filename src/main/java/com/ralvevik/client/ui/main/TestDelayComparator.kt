package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache

/**
 * Sorts by test delay; non-positive delays are treated as the worst and sort last.
 */
internal class TestDelayComparator : Comparator<ServersCache> {
    override fun compare(o1: ServersCache, o2: ServersCache): Int {
        // For example, 120 sorts before both 0 and -1, which compare as equal.
        val d1 = o1.testDelayMillis.takeIf { it > 0L } ?: Long.MAX_VALUE
        val d2 = o2.testDelayMillis.takeIf { it > 0L } ?: Long.MAX_VALUE
        return compareValues(d1, d2)
    }
}
