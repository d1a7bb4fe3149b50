/*
 * Runs openSubscriptionsUpdate for the given ids on ioDispatcher and suspends until it finishes.
 */
package com.ralvevik.client.ui.main

import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.openSubscriptionsAfterAdd(validIds: List<String>) =
    withContext(ioDispatcher) {
        openSubscriptionsUpdate(validIds)
    }
