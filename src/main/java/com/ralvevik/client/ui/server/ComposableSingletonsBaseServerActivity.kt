/*
 * Supplies composable lambdas for action icons and a fetch button label, each stored once in a
 * singleton object so the same instance can be passed on every recomposition instead of a fresh
 * lambda.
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
 * Resources are resolved only when a lambda runs in composition, so a locale or theme change shows
 * without rebuilding these fields.
 */
internal object `ComposableSingletons$BaseServerActivityKt` {
    // Label of the pinned CA fetch button.
    internal val fetchCaLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pinned_ca256_action_fetch)
        )
    }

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
}
