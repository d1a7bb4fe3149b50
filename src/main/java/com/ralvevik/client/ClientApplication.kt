package com.ralvevik.client

import android.app.Application
import com.ralvevik.client.handler.SubscriptionUpdater
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ClientApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        // Automatic subscription updates, for as long as the app runs: checked at start, then
        // every minute, since the intervals are whole minutes.
        MainScope().launch {
            while (true) {
                SubscriptionUpdater.updateDue(this@ClientApplication)
                delay(60_000)
            }
        }
    }
}
