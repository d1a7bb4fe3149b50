/*
 * Wraps Gson for serializing, and for parsing that logs and returns null instead of throwing.
 */
package com.ralvevik.client.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonUtil {
    /**
     * One shared instance; the pretty printer builds its own.
     */
    private val gson: Gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    /**
     * HTML characters such as < and = stay literal in the pretty output.
     */
    fun toJsonPretty(src: Any?): String = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(src)

    /** Parses [json], or returns null when it is not valid for [cls]. */
    fun <T> fromJsonSafe(json: String, cls: Class<T>): T? = try {
        gson.fromJson(json, cls)
    } catch (e: Exception) {
        LogUtil.e("com.ralvevik.client", "Failed to parse JSON", e)
        null
    }
}
