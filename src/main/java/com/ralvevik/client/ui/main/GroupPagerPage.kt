/*
 * Renders one group's page of the main pager: a subscription bar read from storage and kept fresh,
 * above a lazy list or a two-column grid of the group's servers taken from the view model's flow.
 * The scroll position comes from maps the caller owns. Two effects drive it: one scrolls to the
 * top whenever the caller bumps a counter, and the other scrolls to a server the view model asks
 * to locate, then tells the view model the request is done. Drags report from and to indices to
 * the view model together with the group id. Actions on servers and on the subscription are passed
 * up as callbacks.
 */
package com.ralvevik.client.ui.main

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.SubscriptionItem
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.ui.compose.DeleteConfirmDialog
import com.ralvevik.client.util.Utils
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * One pager page: the group's subscription bar, then its servers as a list or, with
 * [doubleColumnDisplay], a two-column grid. Servers can be dragged only while no search is active.
 * The scroll states live in [groupListStates]/[groupGridStates] so a page keeps its position.
 */
@Composable
fun GroupPagerPage(
    groupId: String,
    model: MainViewModel,
    selectedGuid: String?,
    targetGuid: String?,
    doubleColumnDisplay: Boolean,
    confirmRemove: Boolean,
    searchQuery: String,
    scrollToTopTick: Int,
    groupListStates: SnapshotStateMap<String, LazyListState>,
    groupGridStates: SnapshotStateMap<String, LazyGridState>,
    onSelectServer: (String) -> Unit,
    onEditServer: (String, ProfileItem) -> Unit,
    onShareConfig: (String, ProfileItem) -> Unit,
    onShareFullConfig: (String, ProfileItem) -> Unit,
    onRemoveServer: (String) -> Unit,
    onTestServer: (String) -> Unit,
    onEditSubscription: (() -> Unit)?,
    onImportSubConfig: (() -> Unit)?,
    onPingElement: (() -> Unit)?,
    onRemoveSubscription: (() -> Unit)?,
    onCopyUrl: (() -> Unit)?,
    isProtectedFreesub: Boolean,
    contentPadding: PaddingValues,
) {
    // Keyed on groupId, so the flow is looked up once per page, not on every recomposition.
    val servers by remember(groupId) { model.serversForGroup(groupId) }.collectAsStateWithLifecycle()
    // A move caches the shown list as the group's whole list, so dragging waits for an empty search.
    val canReorder = searchQuery.isEmpty()
    // A null selection is passed to the items as an empty string, so they always get a non-null
    // value to compare guids against.
    val selected = selectedGuid.orEmpty()
    // Both states are created for every group, even though only one layout shows. The maps belong
    // to the caller, so a page that leaves the pager and comes back finds its old offset, and list
    // and grid each keep their own position.
    val listState = groupListStates.getOrPut(groupId) { LazyListState() }
    val gridState = groupGridStates.getOrPut(groupId) { LazyGridState() }

    // The tick only counts requests, so the value met on first composition scrolls nothing.
    val firstTick = remember { scrollToTopTick }
    // Keyed on the tick, the effect restarts on each new value. With a first value of 3,
    // composition scrolls nothing, and a later 4 scrolls the layout shown at that moment to its
    // first item.
    LaunchedEffect(scrollToTopTick) {
        if (scrollToTopTick != firstTick) {
            if (doubleColumnDisplay) gridState.scrollToItem(0) else listState.scrollToItem(0)
        }
    }
    // Reruns once the target is in the list: when the page has loaded, or a search that hid it is closed.
    LaunchedEffect(targetGuid, servers.any { it.guid == targetGuid }) {
        // No match gives -1, which also happens when targetGuid is null, and then locateDone is
        // not called, so the request stays open. For example, a target hidden by a search is
        // reached when the search closes and the key flips to true.
        val index = servers.indexOfFirst { it.guid == targetGuid }
        if (index >= 0) {
            // The grid and the list hold servers in the same order, so the index found in servers
            // fits either layout.
            if (doubleColumnDisplay) gridState.animateScrollToItem(index) else listState.animateScrollToItem(index)
            // Cleared once shown, so locating the same server again runs this effect again.
            model.locateDone()
        }
    }

    // Keyed on groupId, so a page handed another group starts at null instead of showing the old
    // group's subscription until the new one is decoded.
    val subscription = remember(groupId) { mutableStateOf<SubscriptionItem?>(null) }
    // A group with an empty id has no subscription behind it, so it gets no bar.
    if (groupId.isNotEmpty()) {
        // The first decode and the refresh step run in one coroutine, so the refresh starts only
        // after decode has returned and set the bar's value. Both are cancelled when groupId
        // changes or the page leaves composition.
        LaunchedEffect(groupId) {
            subscription.value = DecodeSubscriptionTask(groupId).decode()
            SubscriptionRefreshLoop(groupId, subscription).run()
        }
        // An update of any subscription reloads this one at once, without waiting for the loop.
        LaunchedEffect(groupId) { model.subscriptionUpdated.collect(SubscriptionItemCollector(groupId, subscription)) }
    }

    // The bar takes only its own height, and the list or grid below fills whatever height remains.
    Column(Modifier.fillMaxSize()) {
        // No bar is drawn while subscription is null: before the first decode finishes, when
        // decoding yields null, and always for the empty group id.
        subscription.value?.let {
            // When isProtectedFreesub is true, the remove callback is dropped, so the bar draws no
            // delete button for that subscription.
            SubscriptionBar(
                subscription = it,
                confirmRemove = confirmRemove,
                onEdit = onEditSubscription,
                onUpdate = onImportSubConfig,
                onPing = onPingElement,
                onCopyUrl = onCopyUrl,
                onRemove = onRemoveSubscription.takeUnless { isProtectedFreesub },
            )
        }
        // The subscription bar sits outside the grid or list, so a move's indices are server indices.
        if (doubleColumnDisplay) {
            // The reorderable state wraps the same gridState the grid uses. A move reports
            // positions in servers, so dragging the third server onto the first calls
            // moveServer(groupId, 2, 0).
            val reorderableGridState = rememberReorderableLazyGridState(gridState) { from, to ->
                model.moveServer(groupId, from.index, to.index)
            }
            // There are two fixed columns with an 8 dp gap between them. The caller's
            // contentPadding pads the grid's content, not the bar above it.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = contentPadding,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every server spans one cell, so servers fill the grid two to a row. For example,
                // five servers make three rows, and the last row is half full.
                items(
                    count = servers.size,
                    // Keyed by guid: the reorderable state tracks the dragged item by its key.
                    key = ServerGridKey({ _, item -> item.guid }, servers),
                    span = ServerGridSpan({ _, _, _ -> GridItemSpan(1) }, servers),
                    contentType = ServerGridContentType(servers),
                ) { index ->
                    ServerGridItemContent(
                        servers, canReorder, reorderableGridState, selected, groupId,
                        onSelectServer, onEditServer, onShareConfig, onShareFullConfig, onRemoveServer, onTestServer,
                    )(this, index)
                }
            }
        } else {
            // Moves are handled the same way as in the grid, over the list's own state, so indices
            // are list positions in servers.
            val reorderableListState = rememberReorderableLazyListState(listState) { from, to ->
                model.moveServer(groupId, from.index, to.index)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = contentPadding,
            ) {
                // Keys are guids here too, so a moved server keeps its composition instead of
                // being rebuilt at its new index.
                items(
                    count = servers.size,
                    key = ServerListKey({ _, item -> item.guid }, servers),
                    contentType = ServerListContentType(servers),
                ) { index ->
                    val serverCache = servers[index]
                    // The same key as the item's, by which the reorderable state finds it while dragging.
                    ReorderableItem(reorderableListState, key = serverCache.guid, enabled = canReorder) { isDragging ->
                        ServerListReorderableItem(
                            serverCache, selected, groupId,
                            onSelectServer, onEditServer, onShareConfig, onShareFullConfig, onRemoveServer, onTestServer,
                        )(this, isDragging)
                    }
                }
            }
        }
    }
}

/**
 * Remarks and last update (pref_show_sub_info), the subscription's actions, and its announcement
 * (pref_show_sub_announcement). A null action has no button. With [confirmRemove], remove asks
 * first.
 */
@Composable
private fun SubscriptionBar(
    subscription: SubscriptionItem,
    confirmRemove: Boolean,
    onEdit: (() -> Unit)?,
    onUpdate: (() -> Unit)?,
    onPing: (() -> Unit)?,
    onCopyUrl: (() -> Unit)?,
    onRemove: (() -> Unit)?,
) {
    // Read again each time the screen resumes, as the subscription list's settings dialog sets them.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Keyed on the lifecycle state, both flags are read again each time that state changes, such
    // as on resume. An unset preference counts as true, so info and announcement show by default.
    val showInfo = remember(lifecycleState) { MmkvManager.decodeSettingsBool("pref_show_sub_info", true) }
    val showAnnouncement = remember(lifecycleState) { MmkvManager.decodeSettingsBool("pref_show_sub_announcement", true) }
    // This tracks whether the confirm dialog is open. It uses plain remember, so it does not
    // survive the activity being recreated.
    var askRemove by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the width the buttons leave. With info hidden it stays as
            // empty space, so the buttons keep to the right end.
            Column(Modifier.weight(1f)) {
                if (showInfo) {
                    // Remarks are cut to one line with an ellipsis, so a long name keeps the info
                    // block two lines high.
                    Text(
                        text = subscription.remarks,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = Utils.formatTimestamp(subscription.lastUpdated),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
            // Buttons appear in a fixed order: edit, update, ping, copy and remove. A null
            // callback leaves its button out, and the row closes up without a gap.
            onEdit?.let { SubscriptionBarButton(Icons.Filled.Edit, R.string.acc_edit, it) }
            onUpdate?.let { SubscriptionBarButton(Icons.Filled.Refresh, R.string.acc_update_subscriptions, it) }
            onPing?.let { SubscriptionBarButton(Icons.Filled.Speed, R.string.title_ping_selected_subscription, it) }
            onCopyUrl?.let { SubscriptionBarButton(Icons.Filled.ContentCopy, R.string.share_subscription_clipboard, it) }
            onRemove?.let { remove ->
                SubscriptionBarButton(Icons.Filled.Delete, R.string.acc_remove) {
                    // With confirmRemove set, the click only opens the dialog below; without it,
                    // the subscription is removed at once.
                    if (confirmRemove) askRemove = true else remove()
                }
            }
        }
        // The flag alone is not enough: if the remove callback is null on a later composition, no
        // dialog shows. The null check also lets onRemove be called directly inside it.
        if (askRemove && onRemove != null) {
            // Confirming clears the flag before removing, and dismissing only clears it.
            DeleteConfirmDialog(
                message = stringResource(R.string.confirm_delete_subscription_group),
                onConfirm = { askRemove = false; onRemove() },
                onDismiss = { askRemove = false },
            )
        }
        // The announcement is read into a local so the blank check below also makes it a non-null
        // String for the Text.
        val announcement = subscription.announcement
        // The announcement is shown only with its preference on and some non-whitespace text; an
        // empty or blank one takes no space.
        if (showAnnouncement && !announcement.isNullOrBlank()) {
            Text(
                text = announcement,
                style = MaterialTheme.typography.bodySmall,
                color = colors.primary,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
    }
}

/**
 * This is a compact 36 dp icon button with a 20 dp icon, labelled from a string resource for
 * accessibility services.
 */
@Composable
private fun SubscriptionBarButton(icon: ImageVector, @StringRes descriptionRes: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = stringResource(descriptionRes), modifier = Modifier.size(20.dp))
    }
}
