/*
 * Draws one server entry as a card, in two layouts that share one implementation. The row layout
 * puts the details beside the action buttons; the stacked layout used by the grid puts them above
 * a spaced row of smaller buttons. The card only reports taps through its callbacks: the guid
 * always, plus the profile for edit, share and more, so selection and removal are decided by the
 * caller. The highlight comes from comparing the guid with selectedGuid, and the delay text from
 * the cached test delay and a stored setting.
 */
package com.ralvevik.client.ui.main

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.ServersCache
import com.ralvevik.client.handler.MmkvManager

/** One server of the list: details on the left, actions on the right. */
@Composable
fun ServerItemRow(
    serverCache: ServersCache,
    selectedGuid: String,
    subscriptionId: String,
    onSelectServer: (String) -> Unit,
    onEditServer: (String, ProfileItem) -> Unit,
    onShareServer: (String, ProfileItem) -> Unit,
    onMoreServer: (String, ProfileItem) -> Unit,
    onRemoveServer: (String) -> Unit,
    onTestServer: (String) -> Unit,
) {
    // Row layout that is never compact, so the address line always shows.
    ServerItemCard(
        serverCache, selectedGuid, false, false,
        onSelectServer, onEditServer, onShareServer, onMoreServer, onRemoveServer, onTestServer,
    )
}

/** One server of the grid: details above the actions; [compactDisplay] hides the address. */
@Composable
fun ServerItemColumn(
    serverCache: ServersCache,
    selectedGuid: String,
    subscriptionId: String,
    compactDisplay: Boolean,
    onSelectServer: (String) -> Unit,
    onEditServer: (String, ProfileItem) -> Unit,
    onShareServer: (String, ProfileItem) -> Unit,
    onMoreServer: (String, ProfileItem) -> Unit,
    onRemoveServer: (String) -> Unit,
    onTestServer: (String) -> Unit,
) {
    // Stacked layout; compactDisplay is passed on unchanged to drop the address line.
    ServerItemCard(
        serverCache, selectedGuid, true, compactDisplay,
        onSelectServer, onEditServer, onShareServer, onMoreServer, onRemoveServer, onTestServer,
    )
}

/**
 * Tapping the card selects the server; the selected one is highlighted. The delay shows only
 * with pref_show_delay_chips: a positive delay in ms, a negative one as failed, zero (not tested)
 * as nothing.
 */
@Composable
private fun ServerItemCard(
    serverCache: ServersCache,
    selectedGuid: String,
    stacked: Boolean,
    compact: Boolean,
    onSelectServer: (String) -> Unit,
    onEditServer: (String, ProfileItem) -> Unit,
    onShareServer: (String, ProfileItem) -> Unit,
    onMoreServer: (String, ProfileItem) -> Unit,
    onRemoveServer: (String) -> Unit,
    onTestServer: (String) -> Unit,
) {
    val guid = serverCache.guid
    val profile = serverCache.profile
    // Read once when the card enters composition and kept by remember. A changed setting therefore
    // shows only on cards composed afterwards.
    val showDelay = remember { MmkvManager.decodeSettingsBool("pref_show_delay_chips", true) }
    val colors = MaterialTheme.colorScheme
    val delay = serverCache.testDelayMillis
    // Empty text here is what suppresses the delay line further down. A failed test reuses the
    // general failure string instead of a delay.
    val delayText = when {
        !showDelay || delay == 0L -> ""
        delay > 0L -> stringResource(R.string.server_test_delay_value, delay)
        else -> stringResource(R.string.toast_failure)
    }
    // Kept as lambdas so both layouts emit the same content inside whichever Column or Row the
    // chosen layout builds.
    val details: @Composable () -> Unit = {
        Text(
            text = profile.remarks,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = listOfNotNull(profile.configType.name, serverCache.country).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
        if (!compact) {
            // Shown as host:port; a missing host or port leaves that side empty, as in ":443".
            Text(
                text = "${profile.server.orEmpty()}:${profile.serverPort.orEmpty()}",
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (delayText.isNotEmpty()) {
            // The colour follows the sign: positive delays use primary, failures use the error
            // colour.
            Text(
                text = delayText,
                style = MaterialTheme.typography.labelMedium,
                color = if (delay > 0L) colors.primary else colors.error,
            )
        }
    }
    // Buttons are 28dp when stacked and 40dp in the row. The order here is the on-screen order in
    // both layouts.
    val actions: @Composable () -> Unit = {
        val buttonModifier = Modifier.size(if (stacked) 28.dp else 40.dp)
        ServerActionButton(Icons.Filled.Edit, R.string.acc_edit, buttonModifier) { onEditServer(guid, profile) }
        ServerActionButton(Icons.Filled.Share, R.string.title_configuration_share, buttonModifier) { onShareServer(guid, profile) }
        ServerActionButton(Icons.Filled.MoreVert, R.string.acc_more, buttonModifier) { onMoreServer(guid, profile) }
        ServerActionButton(Icons.Filled.Delete, R.string.acc_remove, buttonModifier) { onRemoveServer(guid) }
        ServerActionButton(Icons.Filled.Speed, R.string.title_test_single, buttonModifier) { onTestServer(guid) }
    }
    // The whole card is the target for selecting the server, while the buttons inside take their
    // own taps.
    Card(
        onClick = { onSelectServer(guid) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (guid == selectedGuid) colors.primaryContainer else colors.surfaceContainerLow,
        ),
    ) {
        if (stacked) {
            Column(Modifier.padding(8.dp)) {
                details()
                // SpaceBetween spreads the five buttons across the card's full width.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { actions() }
            }
        } else {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the details the space left after the fixed-size buttons, so a
                // long name is cut with an ellipsis instead of pushing the buttons out.
                Column(Modifier.weight(1f).padding(vertical = 10.dp)) { details() }
                actions()
            }
        }
    }
}

@Composable
private fun ServerActionButton(icon: ImageVector, @StringRes descriptionRes: Int, modifier: Modifier, onClick: () -> Unit) {
    // The description comes from a string resource, which gives each icon-only button an
    // accessibility label.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(icon, contentDescription = stringResource(descriptionRes))
    }
}
