/*
 * Draws a horizontally scrolling row of rounded group tabs, with the selected one highlighted.
 * GroupTabBar passes each item a lambda that asks MainViewModel for that group's server StateFlow.
 * GroupTabItem gets that flow once per group id, collects it with the lifecycle, and uses the list
 * size in the label. The caller owns selectedTabIndex, and clicks report the tapped list index
 * back to it.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralvevik.client.dto.GroupMapItem
import com.ralvevik.client.dto.entities.ServersCache
import kotlinx.coroutines.flow.StateFlow

/**
 * 水平滚动的主界面分组 Tab 条。
 * id 不为空的分组，名称右边显示该分组包含的服务器数量。
 */
@Composable
fun GroupTabBar(
    groups: List<GroupMapItem>,
    selectedTabIndex: Int,
    mainViewModel: MainViewModel,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection and clicks use list position rather than group id, so reordering groups moves
        // the highlight with the position.
        groups.forEachIndexed { index, item ->
            GroupTabItem(
                item = item,
                selected = index == selectedTabIndex,
                serverFlowProvider = { mainViewModel.serversForGroup(item.id) },
                onClick = { onTabClick(index) },
            )
        }
    }
}

@Composable
private fun GroupTabItem(
    item: GroupMapItem,
    selected: Boolean,
    serverFlowProvider: () -> StateFlow<List<ServersCache>>,
    onClick: () -> Unit,
) {
    // The remember is keyed on item.id, so the flow is fetched again only when the group id
    // changes.
    val serverFlow = remember(item.id) { serverFlowProvider() }
    // Collection runs only while the lifecycle is at least STARTED, and the first read uses the
    // StateFlow's current value.
    val servers by serverFlow.collectAsStateWithLifecycle()
    // id 为空：不显示数量
    // id 不为空：始终显示数量，哪怕是 0
    val label = if (item.id.isEmpty()) {
        item.remarks
    } else {
        "${item.remarks} (${servers.size})"
    }

    val shape = RoundedCornerShape(20.dp)
    val containerColor = if (selected) MaterialTheme.colorScheme.primary
                         else MaterialTheme.colorScheme.surfaceContainerHigh

    // Clip comes before background and clickable, so the fill and ripple follow the rounded shape;
    // padding comes after, so the padded area is tappable too.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(containerColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // softWrap off together with maxLines 1 keeps every tab one line tall.
        Text(
            text = label,
            color = if (selected) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
