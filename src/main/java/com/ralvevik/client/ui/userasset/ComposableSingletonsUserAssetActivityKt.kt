/*
 * Holds fixed composable lambdas, each drawing one icon or one line of text from app resources, so
 * the user asset screen can pass the same lambda object as a slot argument. Every icon takes its
 * accessibility description from a string resource. The edit and delete icons carry a 24 dp size
 * modifier, while the add and download icons set none.
 */
package com.ralvevik.client.ui.userasset

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvevik.client.R

/**
 * Static composable lambdas used by the user asset screen.
 */
object ComposableSingletonsUserAssetActivityKt {
    /**
     * No modifier is set, so the icon's size is left to Icon's own defaults and the slot that
     * hosts it.
     */
    val addIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(R.drawable.ic_add_24dp),
            contentDescription = stringResource(R.string.acc_add_asset)
        )
    }

    /**
     * Like the add icon, this has no size modifier.
     */
    val downloadIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(R.drawable.ic_cloud_download_24dp),
            contentDescription = stringResource(R.string.acc_download_file)
        )
    }

    /**
     * Typed with a LazyItemScope receiver so it can be handed straight to a lazy list as an item's
     * content. It pads the title 16 dp on every side and uses the theme's bodyLarge style.
     */
    val titleText: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.title_user_asset_setting),
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * The explicit 24 dp size here and in the delete icon keeps the two list-row actions the same
     * size.
     */
    val editIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(R.drawable.ic_edit_24dp),
            contentDescription = stringResource(R.string.acc_edit),
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * Uses the same drawable as the URL editor's delete icon, but fixes its size at 24 dp.
     */
    val deleteIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_delete),
            modifier = Modifier.size(24.dp)
        )
    }
}
