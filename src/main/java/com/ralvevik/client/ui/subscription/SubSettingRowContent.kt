/*
 * Draws one subscription's settings row, with its remarks, its url when there is one and its
 * last-update time on the left, and share, edit and delete buttons over an enabled switch on the
 * right. None of the buttons change the subscription here. Share and confirmed delete only write
 * into the shared MutableState holders, so whoever owns those states must react to them. Edit,
 * unconfirmed delete and the switch hand the guid to the callbacks or the view model.
 */
package com.ralvevik.client.ui.subscription

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralvevik.client.dto.entities.SubscriptionCache
import com.ralvevik.client.util.Utils

class SubSettingRowContent(
    private val subCache: SubscriptionCache,
    private val viewModel: SubscriptionsViewModel,
    private val onEditSub: (String) -> Unit,
    private val confirmRemove: Boolean,
    private val onRemoveSub: (String) -> Unit,
    private val shareTarget: MutableState<Pair<String, String>?>,
    private val removeTarget: MutableState<String?>,
) {
    @Composable
    fun RowScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width the action column leaves, so long
            // remarks or urls are cut with an ellipsis instead of pushing the buttons out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = subCache.subscription.remarks,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // An empty url drops both this line and its spacer, so the text column shrinks to
                // two lines.
                if (subCache.subscription.url.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(2.dp))

                    Text(
                        text = subCache.subscription.url,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                // The raw lastUpdated value is always shown, with no check for a missing or zero
                // time.
                Text(
                    text = Utils.formatTimestamp(subCache.subscription.lastUpdated),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // End alignment keeps the switch right-aligned under the button row.
            Column(
                modifier = Modifier.padding(start = 8.dp),
                horizontalAlignment = Alignment.End
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                ) {
                    // The share button follows the same empty-url rule as the url text, so there
                    // is never a share for a row that shows no url.
                    if (subCache.subscription.url.isNotEmpty()) {
                        // Keyed on subCache so the lambda is rebuilt when the url changes;
                        // otherwise it would keep sharing the old pair.
                        val handleShare: () -> Unit = remember(subCache) {
                            {
                                // The pair holds the guid first and the url second.
                                shareTarget.value = subCache.guid to subCache.subscription.url
                            }
                        }
                        IconButton(onClick = handleShare) {
                            Icon(imageVector = Icons.Filled.Share, contentDescription = null)
                        }
                    }
                    // Keyed on both the callback and the cache, so a new onEditSub or a new
                    // subCache replaces the lambda.
                    val handleEdit: () -> Unit = remember(onEditSub, subCache) {
                        { onEditSub(subCache.guid) }
                    }
                    IconButton(onClick = handleEdit) {
                        Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
                    }
                    // Either asks for confirmation first or removes right away
                    val handleRemove: () -> Unit = remember(confirmRemove, subCache, onRemoveSub) {
                        {
                            // In the confirm case only the guid is stored and nothing is removed
                            // here; removal waits for whoever reads removeTarget.
                            if (confirmRemove) {
                                removeTarget.value = subCache.guid
                            } else {
                                onRemoveSub(subCache.guid)
                            }
                        }
                    }
                    IconButton(onClick = handleRemove) {
                        Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))

                // There is no local state. The switch shows the cached flag, so after a tap it
                // only moves once a new subCache with the changed flag comes back.
                val isEnabled = subCache.subscription.enabled
                val handleToggle: (Boolean) -> Unit = remember(subCache, viewModel) {
                    { checked -> viewModel.setSubscriptionEnabled(subCache.guid, checked) }
                }
                // scale(0.7f) shrinks the switch only when drawn, and its layout size stays the
                // same. Only the checked colors are overridden, and the unchecked state keeps the
                // defaults.
                Switch(
                    checked = isEnabled,
                    onCheckedChange = handleToggle,
                    modifier = Modifier.scale(0.7f),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor   = MaterialTheme.colorScheme.onSecondary,
                        checkedTrackColor   = MaterialTheme.colorScheme.secondary,
                    )
                )
            }
        }
    }
}
