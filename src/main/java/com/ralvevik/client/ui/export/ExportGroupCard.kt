/*
 * Draws one export group as a card with a header row holding a group checkbox and the group's
 * title. While expanded, the card also shows an indented row for each config, each with its own
 * checkbox. The card keeps no state of its own: expansion and selection come in through isExpanded
 * and group, and every click goes back out through a callback. The checkboxes therefore change
 * only when the caller updates those values.
 */
package com.ralvevik.client.ui.export

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One subscription group of the export selection; its configs show while expanded. */
@Composable
fun ExportGroupCard(
    group: ExportGroup,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onConfigToggled: (String) -> Unit,
    onGroupSelect: (Boolean) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column {
            // A click on the header row toggles expansion, while the group checkbox reports its
            // new value through onGroupSelect.
            Row(modifier = Modifier.clickable(onClick = onToggleExpand), verticalAlignment = Alignment.CenterVertically) {
                // The group box is checked only when the selected count equals the config count,
                // as with 3 of 3; 2 of 3 shows unchecked, and an empty group is never checked.
                Checkbox(
                    checked = group.configs.isNotEmpty() && group.selectedGuids.size == group.configs.size,
                    onCheckedChange = onGroupSelect,
                )
                Text(group.title)
            }
            if (isExpanded) {
                group.configs.forEach { config ->
                    Row(modifier = Modifier.padding(start = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Only the guid is passed, not the new checked value, so the caller must
                        // flip that guid's membership itself.
                        Checkbox(checked = config.guid in group.selectedGuids, onCheckedChange = { onConfigToggled(config.guid) })
                        Text(config.remarks)
                    }
                }
            }
        }
    }
}
