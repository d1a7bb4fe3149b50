package com.ralvevik.client

import android.app.Application
import com.tencent.mmkv.MMKV

class ClientApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
