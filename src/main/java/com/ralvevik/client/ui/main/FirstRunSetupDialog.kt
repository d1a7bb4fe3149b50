/*
 * Shows a first-run dialog with five checkboxes. Each checkbox takes its starting value from
 * MmkvManager settings and writes every change straight back, so there is no separate save step.
 * The Done button and any dismissal both only call onDismiss. Each toggle keeps a remembered state
 * copy so the checkbox redraws at once, while the settings store is updated in the same callback.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvevik.client.R
import com.ralvevik.client.handler.MmkvManager

@Composable
fun FirstRunSetupDialog(onDismiss: () -> Unit) {
    // The second argument is the value used when the key has never been stored. Because of
    // remember, settings are read only on first composition, so outside changes made while the
    // dialog is shown are not reflected here.
    val autoSort = remember { mutableStateOf(MmkvManager.decodeSettingsBool("pref_auto_sort_after_test", true)) }
    val autoConnect = remember { mutableStateOf(MmkvManager.decodeSettingsBool("pref_auto_connect_fastest", false)) }
    val showDelay = remember { mutableStateOf(MmkvManager.decodeSettingsBool("pref_show_delay_chips", true)) }
    val autoScroll = remember { mutableStateOf(MmkvManager.decodeSettingsBool("pref_auto_scroll_to_top", true)) }
    // Sub messages toggle is on if either sub info or sub announcement is enabled
    val showSub = remember {
        // Two stored keys share one checkbox, which shows checked if either is true. For example,
        // info false and announcement true shows checked, and unchecking it then writes false to
        // both keys.
        mutableStateOf(
            MmkvManager.decodeSettingsBool("pref_show_sub_info", true) ||
                MmkvManager.decodeSettingsBool("pref_show_sub_announcement", true)
        )
    }

    // Back, outside tap and the confirm button all call onDismiss. Nothing is rolled back, so any
    // toggled value stays saved however the dialog is closed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.setup_done))
            }
        },
        title = {
            Text(stringResource(R.string.setup_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.setup_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Each callback sets the local state first so the checkbox updates, then persists
                // the value. The key written must match the key read above, or the dialog will
                // show a value that differs from what was saved.
                SetupToggle(
                    label = stringResource(R.string.setup_auto_sort),
                    checked = autoSort.value,
                    onChange = {
                        autoSort.value = it
                        MmkvManager.encodeSettings("pref_auto_sort_after_test", it)
                    }
                )
                SetupToggle(
                    label = stringResource(R.string.setup_auto_connect),
                    checked = autoConnect.value,
                    onChange = {
                        autoConnect.value = it
                        MmkvManager.encodeSettings("pref_auto_connect_fastest", it)
                    }
                )
                SetupToggle(
                    label = stringResource(R.string.setup_show_delay),
                    checked = showDelay.value,
                    onChange = {
                        showDelay.value = it
                        MmkvManager.encodeSettings("pref_show_delay_chips", it)
                    }
                )
                SetupToggle(
                    label = stringResource(R.string.setup_auto_scroll),
                    checked = autoScroll.value,
                    onChange = {
                        autoScroll.value = it
                        MmkvManager.encodeSettings("pref_auto_scroll_to_top", it)
                    }
                )
                SetupToggle(
                    label = stringResource(R.string.setup_show_sub_messages),
                    checked = showSub.value,
                    onChange = {
                        showSub.value = it
                        MmkvManager.encodeSettings("pref_show_sub_info", it)
                        MmkvManager.encodeSettings("pref_show_sub_announcement", it)
                    }
                )
            }
        }
    )
}

/**
 * Holds no state of its own; the caller passes in the current value and handles every change.
 */
@Composable
private fun SetupToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChange
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
