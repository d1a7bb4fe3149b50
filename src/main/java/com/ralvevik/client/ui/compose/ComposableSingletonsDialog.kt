/*
 * Keeps dialog slot content as shared lambdas built once on a single object: an icon, button
 * labels read from string resources, and an empty slot.
 */
package com.ralvevik.client.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvevik.client.R

object `ComposableSingletons$DialogKt` {
    /**
     * A null content description marks the icon as decorative for accessibility, and the size is
     * fixed at 18dp.
     */
    internal val deleteIcon: @Composable (() -> Unit) = { Icon(painterResource(R.drawable.ic_delete_24dp), null, Modifier.size(18.dp)) }

    /**
     * The RowScope receiver matches a Material button's content slot, so this lambda can be passed
     * directly as button content.
     */
    internal val closeButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_close)) }

    /**
     * Renders nothing when called.
     */
    internal val emptyConfirmButton: @Composable (() -> Unit) = { }

    internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
}
