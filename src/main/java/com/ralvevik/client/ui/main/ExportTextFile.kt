/*
 * Writes the text to a file in the cache "share" folder and opens a share chooser for it through a
 * FileProvider content URI. Blank text or any failure shows an error toast instead.
 */
package com.ralvevik.client.ui.main

import android.content.Intent
import androidx.core.content.FileProvider
import com.ralvevik.client.R
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.util.LogUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.exportTextFile(text: String, fileName: String) {
    // Blank text returns early, so no empty file is written or shared.
    if (text.isBlank()) {
        withContext(Dispatchers.Main) { toastError(R.string.toast_failure) }
        return
    }
    try {
        val dir = File(cacheDir, "share").apply { mkdirs() }
        val file = File(dir, fileName).apply { writeText(text) }
        val uri = FileProvider.getUriForFile(this, "$packageName.cache", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen app read the content URI, which it cannot open without this grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // UI calls switch to the main dispatcher because the caller may run this on a background
        // one.
        withContext(Dispatchers.Main) { startActivity(Intent.createChooser(intent, getString(R.string.share_method_txtfile))) }
    } catch (e: Exception) {
        LogUtil.e("com.ralvevik.client", "Failed to export TXT", e)
        withContext(Dispatchers.Main) { toastError(R.string.toast_failure) }
    }
}
