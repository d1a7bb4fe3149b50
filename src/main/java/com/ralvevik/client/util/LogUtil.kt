/*
 * Forwards each call unchanged to the matching android.util.Log level.
 */
package com.ralvevik.client.util

import android.util.Log

/** Thin wrapper over [Log], so every line of the app goes through one place. */
object LogUtil {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    /**
     * A null throwable logs the message alone.
     */
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
