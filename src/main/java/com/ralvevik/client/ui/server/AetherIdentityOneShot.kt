package com.ralvevik.client.ui.server

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralvevik.client.core.aether.AetherIdentityManager
import com.ralvevik.client.core.aether.AetherIdentityStatus
import com.ralvevik.client.enums.AetherProtocol
import com.ralvevik.client.util.LogUtil

/**
 * Runs [block] with a callback that appends lines to [log] on the UI thread, then refreshes the
 * stored identity status and clears the busy flag.
 */
class AetherIdentityOneShot(
    private val block: (log: (String) -> Unit) -> Unit,
    private val label: String,
    private val activity: ServerAetherActivity,
    private val context: Context,
    private val protocol: AetherProtocol,
    private val log: SnapshotStateList<String>,
    private val identityState: MutableState<AetherIdentityStatus?>,
    private val busyState: MutableState<String?>
) {
    fun run() {
        try {
            // Each log line is posted to the UI thread on its own, so block can call the callback
            // from any thread.
            block { line -> activity.runOnUiThread { log.add(line) } }
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "AetherCore: $label failed", e)
            // Falls back to the class name when the message is null.
            activity.runOnUiThread { log.add(e.message ?: e.javaClass.simpleName) }
        }
        // These writes happen on the calling thread, not posted like the log lines.
        identityState.value = AetherIdentityManager.status(context, protocol)
        busyState.value = null
    }
}
