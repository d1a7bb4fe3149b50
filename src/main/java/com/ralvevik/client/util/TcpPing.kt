/*
 * Measures TCP connect time off the main thread.
 */
package com.ralvevik.client.util

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TcpPing {
    /** Milliseconds to open a TCP connection to [host]:[port] (at least 1), or -1 when it fails. */
    suspend fun tcping(host: String, port: Int, timeoutMs: Int = 3000): Long = withContext(Dispatchers.IO) {
        try {
            val address = InetSocketAddress(host, port)
            val start = System.nanoTime()
            // The socket closes right after connecting; no data is sent.
            Socket().use { it.connect(address, timeoutMs) }
            // Nanoseconds become whole milliseconds, with a floor of 1. A 0.4 ms connect gives 1,
            // so 0 never appears and only -1 means failure.
            maxOf((System.nanoTime() - start) / 1_000_000, 1L)
        } catch (e: Exception) {
            -1L
        }
    }
}
