package com.ralvevik.client.ui.server

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvevik.client.core.aether.AetherIdentityManager
import com.ralvevik.client.core.aether.AetherIdentityStatus
import com.ralvevik.client.enums.AetherProtocol

/** Resets the stored identity, then refreshes its status and clears the busy flag on the UI thread. */
class AetherIdentityReset(
    private val context: Context,
    private val activity: ServerAetherActivity,
    private val protocol: AetherProtocol,
    private val identityState: MutableState<AetherIdentityStatus?>,
    private val busyState: MutableState<String?>
) {
    /**
     * The reset runs on the calling thread. Only the Compose state writes are posted to the UI
     * thread, and the status is re-read after the reset.
     */
    fun run() {
        AetherIdentityManager.reset(context)
        activity.runOnUiThread {
            identityState.value = AetherIdentityManager.status(context, protocol)
            busyState.value = null
        }
    }
}
