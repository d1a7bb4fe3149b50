/*
 * Builds the main screen's top bar around AppTopBar, keeping only the open state of two dropdown
 * menus and passing every other value and event to the caller. Icon buttons open the menus, and
 * picking an item closes its menu before the action is forwarded. Search mode swaps the menu icon
 * for a back button and hides the autoscroll and search buttons. The import and more-options
 * buttons stay in both modes.
 */
package com.ralvevik.client.ui.main

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R
import com.ralvevik.client.ui.compose.AppTopBar

/**
 * Top app bar for the main screen.
 *
 * Delegates to [AppTopBar] with main-screen specific actions:
 * menu, autoscroll toggle, search, import dropdown and more-options dropdown.
 */
@Composable
fun MainTopBar(
    isLoading: Boolean,
    showSearch: Boolean,
    searchQuery: String,
    autoScrollEnabled: Boolean,
    onToggleAutoScroll: (Boolean) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearchClose: () -> Unit,
    onSearchToggle: (Boolean) -> Unit,
    onMenuClick: () -> Unit,
    onAction: (MainAction) -> Unit,
    onMoreMenuAction: (MainMoreMenuAction) -> Unit
) {
    // Menu open state lives only in this composable and is reset on configuration changes, because
    // `remember` is not saveable. Only the icon buttons set these to true.
    val importMenuExpanded = remember { mutableStateOf(false) }
    val moreMenuExpanded = remember { mutableStateOf(false) }

    // Both dropdowns are composed before AppTopBar and show only while their flag is true; the
    // dismiss callback resets the flag.
    AnchoredDropdown(
        expanded = importMenuExpanded.value,
        onDismiss = { importMenuExpanded.value = false },
    ) {
        // Collapse the menu before forwarding the chosen action, so picking any item always closes
        // it, whatever the handler does next.
        ImportMenuContent { action ->
            importMenuExpanded.value = false
            onAction(action)
        }
    }

    AnchoredDropdown(
        expanded = moreMenuExpanded.value,
        onDismiss = { moreMenuExpanded.value = false },
    ) {
        // Same order as the import menu: the menu closes first, then the action is passed on.
        MoreMenuContent { action ->
            moreMenuExpanded.value = false
            onMoreMenuAction(action)
        }
    }

    // The title ignores taps. While searching, the actions keep only the import and more-options
    // buttons, and the autoscroll and search buttons come back when search closes.
    AppTopBar(
        title = stringResource(R.string.app_name),
        searchPlaceholder = stringResource(R.string.menu_item_search),
        onTitleClick = {},
        isLoading = isLoading,
        showSearch = showSearch,
        searchQuery = searchQuery,
        onQueryChange = onSearchQueryChange,
        onSearchClose = onSearchClose,
        navigationIcon = {
            if (showSearch) {
                // While searching, the navigation slot closes search instead of opening the menu.
                IconButton(onClick = onSearchClose) { BackIcon() }
            } else {
                // Outside search, the navigation button asks the caller to open the menu.
                IconButton(onClick = onMenuClick) { MenuIcon() }
            }
        },
        actions = {
            if (!showSearch) {
                // Autoscroll toggle
                IconButton(onClick = { onToggleAutoScroll(!autoScrollEnabled) }) {
                    // The parent owns the autoscroll state. The click sends the inverse of the
                    // current value, and the tint shows the current value.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_autoscroll_24dp),
                        contentDescription = stringResource(R.string.acc_auto_scroll),
                        tint = if (autoScrollEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Search
                IconButton(onClick = { onSearchToggle(true) }) { SearchIcon() }
            }
            // Import
            IconButton(onClick = { importMenuExpanded.value = true }) { AddIcon() }
            // More options
            IconButton(onClick = { moreMenuExpanded.value = true }) { MoreOptionsIcon() }
        },
        searchIcon = { SearchIcon() }
    )
}
