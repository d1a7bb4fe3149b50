/*
 * Hands out one coroutine Mutex per owner id from a map guarded by synchronized, then runs the
 * block while holding it; different ids never wait for each other.
 */
package com.ralvevik.client.handler

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps two workflows on one subscription (edit, update, delete) apart: each owner id has its own
 * lock, and a second workflow waits for the first.
 */
object SubscriptionWorkflowLock {
    private val locks = HashMap<String, Mutex>()

    suspend fun <T> withLock(context: Context, owner: String, block: suspend () -> T): T {
        // The map is only touched inside synchronized, so two callers with the same new id get the
        // same Mutex rather than one each.
        val mutex = synchronized(locks) { locks.getOrPut(owner) { Mutex() } }
        return mutex.withLock { block() }
    }
}
