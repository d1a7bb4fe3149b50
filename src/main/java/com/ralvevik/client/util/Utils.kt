/*
 * Stateless helpers for clipboard text, base64, URL checks, timestamps and plain HTTP GETs.
 * getUrlText blocks, so callers run it off the main thread, as GeoIPResolver does on the IO
 * dispatcher. isValidSubUrl avoids name look-ups for the same reason.
 */
package com.ralvevik.client.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.text.DateFormat
import java.util.Date

object Utils {
    fun setClipboard(context: Context, content: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label is null; getClipboard reads only the text.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, content))
    }

    fun getClipboard(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads only the first item. Returns empty when there is no clip, no item or no text.
        return clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString().orEmpty()
    }

    /** Decodes standard or URL-safe base64, with or without padding; null when [text] is not base64. */
    fun decodeBase64(text: String): String? {
        // Line breaks are dropped so wrapped base64 decodes as one block. Spaces inside the text
        // are not removed.
        val clean = text.trim().replace("\n", "").replace("\r", "")
        if (clean.isEmpty()) return null
        return try {
            // The URL-safe '-' and '_' become '+' and '/'. Bytes that are not valid UTF-8 become
            // replacement characters rather than null.
            String(Base64.decode(clean.replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * NO_WRAP keeps the output on one line.
     */
    fun encodeBase64(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** An absolute http(s) URL with a host. */
    fun isValidUrl(url: String): Boolean = try {
        val uri = URI(url.trim())
        (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()
    } catch (e: Exception) {
        false
    }

    /** https, or plain http only to this device or a local network address. */
    fun isValidSubUrl(url: String): Boolean {
        if (!isValidUrl(url)) return false
        // Parsed again here; isValidUrl has just shown that this parses.
        val uri = URI(url.trim())
        if (uri.scheme == "https") return true
        val host = uri.host
        // localhost is the one host name accepted.
        if (host.equals("localhost", ignoreCase = true)) return true
        // Only an address literal is judged, so no name is looked up (the editor calls this on
        // the main thread).
        if (!host.startsWith("[") && !host.all { it.isDigit() || it == '.' }) return false
        return try {
            val address = InetAddress.getByName(host)
            // Passes loopback, private ranges such as 10.x and 192.168.x, and link-local
            // 169.254.x. A public address gives false.
            address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress
        } catch (e: Exception) {
            false
        }
    }

    /** Date and time of an epoch-millisecond stamp; empty for 0 (never). */
    fun formatTimestamp(timestamp: Long): String =
        if (timestamp <= 0L) "" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(timestamp))

    /** The body of a GET of [url]; throws an IOException when it fails or answers other than 2xx. */
    fun getUrlText(url: String, timeoutMs: Int, headers: Map<String, String> = emptyMap()): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Reading responseCode is what sends the request.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: RuntimeException) {
            // A port out of range shows only on connecting, as an unchecked exception; it fails
            // the fetch like any other failure.
            throw IOException(e.message, e)
        } finally {
            // Runs on every path, success or throw, so the connection is always released.
            connection.disconnect()
        }
    }
}
