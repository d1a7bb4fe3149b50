package com.ralvevik.client.ui.compose

import android.text.format.Formatter
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import com.ralvevik.client.service.CoreServiceManager
import kotlinx.coroutines.delay

/** Upload and download rates of the running core, from its traffic counters, refreshed every second. */
@Composable
fun ConnectionMiniStats(modifier: Modifier) {
    val context = LocalContext.current
    var rates by remember { mutableStateOf(0L to 0L) }
    LaunchedEffect(Unit) {
        var last = CoreServiceManager.trafficTotals()
        while (true) {
            delay(1000)
            val totals = CoreServiceManager.trafficTotals()
            rates = (totals.first - last.first) to (totals.second - last.second)
            last = totals
        }
    }
    Text(
        text = "↑ ${Formatter.formatShortFileSize(context, rates.first)}/s   " +
            "↓ ${Formatter.formatShortFileSize(context, rates.second)}/s",
        modifier = modifier.fillMaxWidth(),
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
    )
}
