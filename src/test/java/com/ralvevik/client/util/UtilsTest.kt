/*
 * Checks Utils.isValidSubUrl on nine URLs: https to any host and http to localhost, loopback or
 * private addresses pass, while http to public hosts, ftp and scheme-less strings fail.
 */
package com.ralvevik.client.util

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {
    @Test
    fun subscriptionUrlMustBeHttpsOrLocal() {
        val urls = listOf(
            "https://example.com/sub", "http://localhost:8080/sub", "http://127.0.0.1/sub", "http://192.168.1.5/sub",
            "http://[::1]:8080/sub", "http://example.com/sub", "http://8.8.8.8/sub", "ftp://127.0.0.1/sub", "127.0.0.1/sub",
        )
        assertEquals(listOf(true, true, true, true, true, false, false, false, false), urls.map { Utils.isValidSubUrl(it) })
    }
}
