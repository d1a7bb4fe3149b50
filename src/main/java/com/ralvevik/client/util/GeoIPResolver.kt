/*
 * Resolves each host to an IP, asks a look-up service for that IP's country and stores the
 * two-letter code in settings under a per-host key. countryOf reads the code back without any
 * network access. refresh runs on the IO dispatcher and needs a coroutine.
 */
package com.ralvevik.client.util

import com.google.gson.JsonObject
import com.ralvevik.client.handler.MmkvManager
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Country codes of server hosts, looked up by IP address and kept in storage, so a restart
 * inside the refresh interval still shows them.
 */
object GeoIPResolver {
    /**
     * {ip} is replaced by the resolved address.
     */
    private const val DEFAULT_IP_API_URL = "https://ipinfo.io/{ip}/country"

    /** Looks up each host anew, as its country can change; a failed look-up keeps the one known. */
    suspend fun refresh(hosts: List<String>) = withContext(Dispatchers.IO) {
        // The pref_ip_api_url setting can replace the service. The address is only sent if the
        // template contains {ip}.
        val template = MmkvManager.decodeSettingsString("pref_ip_api_url", DEFAULT_IP_API_URL) ?: DEFAULT_IP_API_URL
        // distinct skips repeated hosts, so each host is looked up once per call.
        hosts.distinct().forEach { host ->
            try {
                // A name that cannot resolve throws UnknownHostException, which is an IOException,
                // so it is only logged.
                val ip = InetAddress.getByName(host).hostAddress.orEmpty()
                // 5000 ms applies to the connect and to the read, each on its own.
                val body = Utils.getUrlText(template.replace("{ip}", ip), 5000)
                val country = countryCode(body)
                if (country != null) MmkvManager.encodeSettings(key(host), country) else LogUtil.w("com.ralvevik.client", "GeoIP: no country for $host")
            } catch (e: IOException) {
                LogUtil.w("com.ralvevik.client", "GeoIP look-up failed for $host: ${e.message}")
            }
        }
    }

    fun countryOf(host: String): String? = MmkvManager.decodeSettingsString(key(host))

    private fun key(host: String) = "geoip_country_$host"

    /** A bare code ("DE"), or the first two-letter value of a JSON country field. */
    private fun countryCode(body: String): String? {
        val text = body.trim()
        // Example: the body "de\n" trims to "de" and returns "DE".
        if (text.length == 2 && text.all { it.isLetter() }) return text.uppercase()
        val json = JsonUtil.fromJsonSafe(text, JsonObject::class.java) ?: return null
        // Example: {"country":"Germany","countryCode":"de"} skips "Germany" because of its length
        // and returns "DE". Object and array fields are ignored.
        return listOf("country", "countryCode", "country_code")
            .mapNotNull { key -> json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim() }
            .firstOrNull { it.length == 2 }
            ?.uppercase()
    }
}
