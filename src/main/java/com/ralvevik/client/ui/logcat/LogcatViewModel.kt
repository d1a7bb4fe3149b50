/*
 * Reads this app's device log lines off the main thread, keeps them in memory and publishes the
 * subset that matches the last query through filteredLogs. isLoading is true while a read runs.
 * filter may be called before or after a load, because the query is stored and each reload applies
 * it again. copyLogcat copies what is currently shown, and clearLogcat empties the device log and
 * then reloads it.
 */
package com.ralvevik.client.ui.logcat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvevik.client.R
import com.ralvevik.client.extension.toast
import com.ralvevik.client.util.LogUtil
import com.ralvevik.client.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This app's lines of the device log, oldest first, narrowed by a case-insensitive filter.
 * The app logs under its package name as tag, so its lines are those that contain it.
 */
class LogcatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Unfiltered lines from the last read, replaced as a whole on each load.
     */
    private var allLogs: List<String> = emptyList()
    /**
     * An empty query matches every line, since every string contains "".
     */
    private var query = ""

    private val _filteredLogs = MutableStateFlow<List<String>>(emptyList())
    val filteredLogs: StateFlow<List<String>> = _filteredLogs.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun loadLogcat() {
        viewModelScope.launch {
            _isLoading.value = true
            allLogs = withContext(Dispatchers.IO) { readLogcat() }
            // Applies the stored query again so that fresh lines are filtered the same way as
            // before.
            filter(query)
            _isLoading.value = false
        }
    }

    fun filter(query: String) {
        this.query = query
        // Matching ignores case, so the query "error" keeps a line that contains "ERROR".
        _filteredLogs.value = allLogs.filter { it.contains(query, ignoreCase = true) }
    }

    fun copyLogcat() {
        val app = getApplication<Application>()
        // Copies only the filtered lines, joined by newlines; an empty list gives an empty clip.
        Utils.setClipboard(app, _filteredLogs.value.joinToString("\n"))
        app.toast(R.string.toast_success)
    }

    /** Empties the device log, then loads it again. */
    fun clearLogcat() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // waitFor blocks until the clear has finished, so the reload that follows does
                    // not read the old lines.
                    ProcessBuilder("logcat", "-c").start().waitFor()
                } catch (e: Exception) {
                    LogUtil.e("com.ralvevik.client", "Failed to clear logcat", e)
                }
            }
            // Runs even when clearing failed, so the list is refreshed either way.
            loadLogcat()
        }
    }

    private fun readLogcat(): List<String> {
        val packageName = getApplication<Application>().packageName
        return try {
            // -d dumps the current buffer and exits instead of following it; error output is
            // merged into the same stream.
            val process = ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start()
            val lines = process.inputStream.bufferedReader().use { it.readLines() }
            // All output is read before waitFor, so the process never stalls on a full pipe.
            process.waitFor()
            lines.filter { it.contains(packageName) }
        } catch (e: Exception) {
            LogUtil.e("com.ralvevik.client", "Failed to read logcat", e)
            // Any failure shows up as an empty list.
            emptyList()
        }
    }
}
