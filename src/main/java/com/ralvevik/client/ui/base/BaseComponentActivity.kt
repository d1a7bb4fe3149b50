package com.ralvevik.client.ui.base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.ralvevik.client.ui.compose.AppTheme

/** Activity whose whole window is the Compose [ScreenContent], drawn in the app theme. */
abstract class BaseComponentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { ScreenContent() } }
    }

    @Composable
    abstract fun ScreenContent()
}
