/*
 * Keeps one reserved group id and an exact-match check against it.
 */
package com.ralvevik.client.handler

/** The protected free-subscription group, which imports never target. */
object FreeSubManager {
    const val FREE_SUB_ID = "freesub-protected"

    fun isFreeSubId(id: String): Boolean = id == FREE_SUB_ID
}
