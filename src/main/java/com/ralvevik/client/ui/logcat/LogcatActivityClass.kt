package com.ralvevik.client.ui.logcat

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import com.ralvevik.client.R
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.util.LogUtil
import java.io.File

class LogcatActivity : BaseComponentActivity() {
    private val viewModel: LogcatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadLogcat()
    }

    @Composable
    override fun ScreenContent() {
        LogcatScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onShareLogcat = { shareLogcat() },
        )
    }

    /** Writes the shown lines to cache/share/logcat.txt and offers the file to other apps. */
    private fun shareLogcat() {
        try {
            val dir = File(cacheDir, "share").apply { mkdirs() }
            val file = File(dir, "logcat.txt").apply { writeText(viewModel.filteredLogs.value.joinToString("\n")) }
            val uri = FileProvider.getUriForFile(this, "$packageName.cache", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.title_logcat)))
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Failed to share logcat", e)
            toastError(R.string.toast_failure)
        }
    }
}
