/*
 * Shows logcat lines from LogcatViewModel as a Compose list and lets the user search, copy, share,
 * clear and reload them. The activity starts a load in onCreate, and the screen collects the view
 * model's filteredLogs and isLoading flows. The search query lives in local Compose state and is
 * pushed to viewModel.filter on every change. Sharing writes the current filtered lines to a cache
 * file and hands it to other apps through a FileProvider URI. Each row splits a raw line into a
 * header and a message for display.
 */
package com.ralvevik.client.ui.logcat

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralvevik.client.R
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.ui.base.BaseComponentActivity
import com.ralvevik.client.ui.compose.AppTopBar
import com.ralvevik.client.ui.compose.ItemDivider
import com.ralvevik.client.ui.compose.NavigationBarsBottomPadding
import com.ralvevik.client.ui.compose.verticalScrollbar
import com.ralvevik.client.util.LogUtil
import com.ralvevik.client.util.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LogcatActivity : BaseComponentActivity() {
    private val viewModel: LogcatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including after a configuration change, so the list is reloaded
        // whenever the activity is recreated.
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
            // mkdirs makes sure the directory exists before the first write, and does nothing if
            // it already exists.
            val dir = File(cacheDir, "share").apply { mkdirs() }
            // Only the filtered lines are shared, joined with newlines and with no trailing
            // newline; each share overwrites the previous file.
            val file = File(dir, "logcat.txt").apply { writeText(viewModel.filteredLogs.value.joinToString("\n")) }
            // getUriForFile throws IllegalArgumentException if no provider path under this
            // authority covers the file, and the catch block below handles that.
            val uri = FileProvider.getUriForFile(this, "$packageName.cache", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.title_logcat)))
        } catch (e: Exception) {
            // Any failure here, whether in writing the file, resolving the URI or starting the
            // chooser, is logged and reported with a toast instead of crashing.
            LogUtil.e("com.ralvevik.client", "Failed to share logcat", e)
            toastError(R.string.toast_failure)
        }
    }
}

@Composable
fun LogcatScreen(
    viewModel: LogcatViewModel,
    onBackClick: () -> Unit,
    onShareLogcat: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED, so no updates arrive while the
    // screen is in the background.
    val filteredLogs = viewModel.filteredLogs.collectAsStateWithLifecycle()
    val isLoading = viewModel.isLoading.collectAsStateWithLifecycle()
    val searchQuery = remember { mutableStateOf("") }
    val isSearchVisible = remember { mutableStateOf(false) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = 0,
        initialFirstVisibleItemScrollOffset = 0
    )

    // Zero insets keep the Scaffold from padding for system bars; the list applies
    // NavigationBarsBottomPadding itself, so it can scroll under the navigation bar.
    val scaffoldWindowInsets = WindowInsets(
        left = 0,
        top = 0,
        right = 0,
        bottom = 0
    )

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_logcat),
                onBackClick = onBackClick,
                isLoading = isLoading.value,
                showSearch = isSearchVisible.value,
                searchQuery = searchQuery.value,
                onQueryChange = { query ->
                    searchQuery.value = query
                    viewModel.filter(query)
                },
                onSearchClose = {
                    searchQuery.value = ""
                    viewModel.filter("")
                    isSearchVisible.value = false
                },
                searchPlaceholder = stringResource(R.string.menu_item_search),
                actions = {
                    if (!isSearchVisible.value) {
                        // The search icon is only shown while the search bar is closed.
                        IconButton(onClick = { isSearchVisible.value = true }) {
                            Icon(Icons.Default.Search, contentDescription = stringResource(R.string.menu_item_search))
                        }
                    }
                    IconButton(onClick = { viewModel.copyLogcat() }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.menu_item_clipboard))
                    }
                    IconButton(onClick = onShareLogcat) {
                        Icon(Icons.Default.Share, contentDescription = stringResource(R.string.menu_item_share))
                    }
                    IconButton(onClick = {
                        coroutineScope.launch(Dispatchers.IO) {
                            viewModel.clearLogcat()
                        }
                    }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.menu_item_delete))
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.loadLogcat() }) {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.menu_item_refresh))
            }
        },
        contentWindowInsets = scaffoldWindowInsets
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScrollbar(listState),
                state = listState,
                contentPadding = NavigationBarsBottomPadding(),
            ) {
                // Keys are positions, not content, so duplicate lines never collide; after
                // refiltering, rows are matched by index only.
                itemsIndexed(filteredLogs.value, key = { index, _ -> index }) { _, log ->
                    LogcatItem(log) {
                        // A long press copies only this row's raw line, unsplit.
                        Utils.setClipboard(context, log)
                    }
                    ItemDivider()
                }
            }
        }
    }
}

@Composable
internal fun LogcatItem(
    log: String,
    onLongClick: () -> Unit,
) {
    val header: String
    val message: String
    // An empty line gives an empty header and no message, so the row shows only blank text.
    if (log.isEmpty()) {
        header = ""
        message = ""
    } else {
        // Example: "D/Tag( 123): hello" splits into "D/Tag( 123" and " hello", which gives the
        // header "D/Tag" and the message "hello". A line without "):" keeps its text up to the
        // first "(" as the header and has an empty message.
        val parts = log.split("):", limit = 2)
        header = parts.first().split("(", limit = 2).first().trim()
        message = if (parts.size > 1) parts.last().trim() else ""
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = {}
            )
            .padding(8.dp)
    ) {
        Text(text = header, style = MaterialTheme.typography.bodySmall)
        // The spacer and the second Text are added only when there is a message, so header-only
        // rows stay compact.
        if (message.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = message, style = MaterialTheme.typography.bodySmall)
        }
    }
}
