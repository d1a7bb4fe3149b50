/*
 * Draws the main screen's bottom bar: a status text column and a connect button, both of which
 * turn taps into MainAction values for the caller to handle. The bar holds no state of its own;
 * the running flag, the texts and the colour choices all come in as parameters.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralvevik.client.R

/**
 * Status line and connect button. While running, tapping the status line tests the connection;
 * the title takes the primary colour when the selected server has a real test delay.
 */
@Composable
fun MainBottomBar(
    text: String,
    subText: String?,
    isRunning: Boolean,
    useRealDelay: Boolean,
    darkTheme: Boolean,
    onAction: (MainAction) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    BottomAppBar(containerColor = if (darkTheme) colors.surfaceContainerHigh else colors.surfaceContainer) {
        // The column takes the width the button leaves, and its taps do nothing while the service
        // is stopped.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(enabled = isRunning) { onAction(MainAction.TestConnection) }
                .padding(horizontal = 8.dp),
        ) {
            // Color.Unspecified lets the title take its colour from the style and theme when there
            // is no real delay.
            Text(
                text = text,
                color = if (useRealDelay) colors.primary else Color.Unspecified,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or empty sub text leaves the second line out, and a long one is cut after two
            // lines.
            if (!subText.isNullOrEmpty()) {
                Text(
                    text = subText,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Every tap sends ToggleService. The icon and its description show what the tap will do:
        // stop while running, start otherwise.
        FloatingActionButton(onClick = { onAction(MainAction.ToggleService) }) {
            Icon(
                imageVector = if (isRunning) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                contentDescription = stringResource(if (isRunning) R.string.acc_stop else R.string.acc_start),
            )
        }
    }
}
