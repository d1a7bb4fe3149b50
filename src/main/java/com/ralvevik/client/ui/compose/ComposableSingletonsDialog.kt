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

/**
 * Each val is one shared instance, and none captures state.
 */
object `ComposableSingletons$DialogKt` {
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$-339876764`: @Composable (() -> Unit) = { Icon(painterResource(R.drawable.ic_delete_24dp), null, Modifier.size(18.dp)) }

    internal val `lambda$2032903347`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_close)) }

    /**
     * This empty slot draws nothing.
     */
    internal val `lambda$-292550765`: @Composable (() -> Unit) = { }

    internal val `lambda$-1745033932`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
}
