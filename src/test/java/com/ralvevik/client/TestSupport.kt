/*
 * Fixtures that tests combine: a throwaway HTTP server, ports that accept or refuse connections, a
 * reset for FileProvider's static cache, and a loop that drives Robolectric's main looper until a
 * condition holds. Every port is chosen by the OS, so fixtures in one run do not collide.
 */
package com.ralvevik.client

import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Shared test fixtures: local servers the app can reach, and waiting for its background work. */
object TestSupport {
    /**
     * An HTTP server on this machine answering each path with (status, body); returns its base URL.
     * [onRequest] sees each request first.
     */
    fun httpServer(routes: Map<String, Pair<Int, String>>, onRequest: (HttpExchange) -> Unit = {}): String {
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // "/" matches every path, so the routes map decides the answer.
        server.createContext("/") { exchange ->
            onRequest(exchange)
            // Only the path is matched, so any query string is ignored. Unknown paths get 404 and
            // an empty body.
            val (code, body) = routes[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // -1 tells the server there is no body, whereas 0 would mean a chunked one.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /** A port on this machine that accepts TCP connections (and closes them). */
    fun openPort(): Int {
        val socket = ServerSocket(0)
        // A daemon thread, so the endless accept loop does not keep the JVM alive.
        thread(isDaemon = true) { while (true) socket.accept().close() }
        return socket.localPort
    }

    /** A port on this machine that refuses connections. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * FileProvider keeps the paths of the first app it served in a static map, and Robolectric
     * gives each test a new cache directory: forget them before a test shares a file.
     */
    fun forgetFileProviderRoots() {
        // sCache is private and static, so reflection opens it and get(null) reads the static
        // value.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until [condition] holds, or fails after [timeoutMs]. */
    fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is measured in wall-clock milliseconds.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException with this message once the deadline passes.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // Runs queued main-thread work so that posted results land; the sleep gives background
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
