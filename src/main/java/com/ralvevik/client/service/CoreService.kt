package com.ralvevik.client.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlin.concurrent.thread

/**
 * Hosts the proxy core in proxy mode (a local SOCKS inbound, no VPN device). Each start connects
 * through the server that [CoreServiceManager.startService] named; the core stops with the service.
 */
class CoreService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val guid = CoreServiceManager.pendingGuid
        // The core checks its server over the network before it listens, so it starts off the main thread.
        thread(name = "core-start") {
            if (!CoreServiceManager.startCore(this, guid)) stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        CoreServiceManager.stopCore()
        super.onDestroy()
    }
}
