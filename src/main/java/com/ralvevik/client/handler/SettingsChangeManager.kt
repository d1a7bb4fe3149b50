/*
 * Sends a no-data signal through a shared flow with no replay, so only collectors active at that
 * moment see it; tryEmit lets code outside coroutines send it.
 */
package com.ralvevik.client.handler

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Tells the main screen that stored groups changed elsewhere and its tabs must be rebuilt. */
object SettingsChangeManager {
    private val _setupGroupTab = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val setupGroupTab: SharedFlow<Unit> = _setupGroupTab

    fun makeSetupGroupTab() {
        _setupGroupTab.tryEmit(Unit)
    }
}
