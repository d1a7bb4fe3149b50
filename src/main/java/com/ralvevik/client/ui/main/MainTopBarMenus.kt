package com.ralvevik.client.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R

/** Items of the top bar's import menu: the clipboard first, then one per manual protocol. */
@Composable
fun ImportMenuContent(onAction: (MainAction) -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_item_import_config_clipboard)) },
        onClick = { onAction(MainAction.ImportClipboard) },
    )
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
    MainMoreMenuAction.entries.forEach { item ->
        DropdownMenuItem(
            text = { Text(stringResource(item.labelRes)) },
            onClick = { onAction(item) },
        )
    }
}

@Composable
fun EndBackIcon() = TopBarIcon(R.drawable.ic_arrow_back_24dp, R.string.acc_back)

@Composable
fun NavSettingsIcon() = TopBarIcon(R.drawable.ic_menu_24dp, R.string.acc_open_menu)

@Composable
fun SearchIcon() = TopBarIcon(R.drawable.ic_search_24dp, R.string.acc_search)

@Composable
fun ExportIcon() = TopBarIcon(R.drawable.ic_add_24dp, R.string.acc_add)

@Composable
fun MoreOptionsIcon() = TopBarIcon(R.drawable.ic_more_vert_24dp, R.string.acc_more)

/** The tint follows the bar that hosts the icon. */
@Composable
private fun TopBarIcon(@DrawableRes iconRes: Int, @StringRes descriptionRes: Int) {
    Icon(
        painter = painterResource(iconRes),
        contentDescription = stringResource(descriptionRes),
        tint = LocalContentColor.current,
    )
}
