/*
 * Builds the items of the top bar's two dropdown menus and the icons the bar uses. Each item only
 * reports a tap through its callback, so the caller decides what runs: the import menu sends a
 * MainAction, and the more-options menu sends back its MainMoreMenuAction entry.
 */
package com.ralvevik.client.ui.main

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R

/** Items of the top bar's import menu: the clipboard first, then one per manual protocol. */
@Composable
fun ImportMenuContent(onAction: (MainAction) -> Unit) {
    // This item is fixed and always first. It sends ImportClipboard, which MainViewModel.onAction
    // does not act on itself.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_item_import_config_clipboard)) },
        onClick = { onAction(MainAction.ImportClipboard) },
    )
    // Adds one item per enum entry, in declaration order. Each entry carries its own label and the
    // MainAction it sends, so adding an entry adds a menu item without a change here.
    ImportManualProtocolMenuAction.entries.forEach { item ->
        DropdownMenuItem(
            text = { Text(stringResource(item.labelRes)) },
            onClick = { onAction(item.action) },
        )
    }
}

/** Items of the top bar's more-options menu, in [MainMoreMenuAction] order. */
@Composable
fun MoreMenuContent(onAction: (MainMoreMenuAction) -> Unit) {
    // The chosen entry itself is passed back, not a MainAction, so the caller decides what it
    // means.
    MainMoreMenuAction.entries.forEach { item ->
        DropdownMenuItem(
            text = { Text(stringResource(item.labelRes)) },
            onClick = { onAction(item) },
        )
    }
}

// The icons are the shared lambdas of the top bar's singletons; being compiled composable
// lambdas, they are invoked with the current composer as generated code does.
@Composable
fun BackIcon() = `ComposableSingletons$MainTopBarKt`.backIcon(currentComposer, 0)

@Composable
fun MenuIcon() = `ComposableSingletons$MainTopBarKt`.menuIcon(currentComposer, 0)

@Composable
fun SearchIcon() = `ComposableSingletons$MainTopBarKt`.searchIcon(currentComposer, 0)

@Composable
fun AddIcon() = `ComposableSingletons$MainTopBarKt`.addIcon(currentComposer, 0)

@Composable
fun MoreOptionsIcon() = `ComposableSingletons$MainTopBarKt`.moreIcon(currentComposer, 0)
