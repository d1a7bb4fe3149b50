/*
 * Shows a tinted, rounded card that announces an available update, built from a caller-supplied
 * CheckUpdateResult and two callbacks. A tap anywhere on the card, or on the update-now label,
 * calls onUpdateClick, and only the dismiss label calls onDismiss. The composable keeps no state,
 * so it does not hide itself after either callback runs.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvevik.client.R
import com.ralvevik.client.dto.CheckUpdateResult

@Composable
fun UpdateAnnouncementBanner(result: CheckUpdateResult, onUpdateClick: () -> Unit, onDismiss: () -> Unit) {
    // Modifier order matters here. The first padding becomes a margin outside the tint, clickable
    // covers the tinted area, and the second padding insets the content within it.
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                shape = MaterialTheme.shapes.medium
            )
            .clickable { onUpdateClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // read only the text beside it.
            Icon(
                painterResource(R.drawable.ic_check_update_24dp),
                modifier = Modifier.size(18.dp),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                modifier = Modifier.padding(start = 8.dp),
                text = stringResource(R.string.update_banner_available),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // A null latestVersion shows a bare "v", while a value of "2.1" shows as "v2.1".
            Text(
                modifier = Modifier.padding(start = 6.dp),
                text = "v${result.latestVersion ?: ""}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
        }
        Text(
            modifier = Modifier.padding(top = 2.dp),
            text = stringResource(R.string.update_banner_tap_to_update),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // This row is aligned to the column's end edge, so both actions sit at the trailing side.
        Row(
            modifier= Modifier.align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This label's own clickable takes the tap, so dismissing does not also fire the
            // card's onUpdateClick.
            Text(stringResource(R.string.update_banner_dismiss),
                modifier = Modifier.clickable { onDismiss() }.padding(6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            // It fires the same onUpdateClick as the card body. Because padding follows clickable,
            // the 6dp is part of the touch target.
            Text(
                stringResource(R.string.update_banner_update_now),
                modifier = Modifier.clickable { onUpdateClick() }.padding(6.dp),
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
