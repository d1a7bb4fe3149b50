/*
 * Gives the server screen shared composable content: delete and save icons with spoken
 * descriptions and a text label for the pinned CA fetch button, all held as fields of one object.
 */
package com.ralvevik.client.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R

/**
 * The label's RowScope receiver means it can only be invoked inside a row-scoped slot, such as the
 * content of a Material 3 button.
 */
internal object `ComposableSingletons$ServerActivityKt` {
    // Delete action icon.
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_delete)
        )
    }

    // Save action icon.
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fab_check),
            contentDescription = stringResource(R.string.acc_save)
        )
    }

    // Label of the pinned CA fetch button.
    internal val fetchCaLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pinned_ca256_action_fetch)
        )
    }
}
