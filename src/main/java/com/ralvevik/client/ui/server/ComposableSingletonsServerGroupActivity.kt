/*
 * Provides the group screen's delete and save action icons as composable lambdas kept in a single
 * object, letting callers reuse one instance per icon.
 */
package com.ralvevik.client.ui.server

import androidx.compose.runtime.Composable
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R

/**
 * Drawables and descriptions are fetched when a lambda is invoked, not when the object is created,
 * because these resource lookups are composable calls.
 */
internal object `ComposableSingletons$ServerGroupActivityKt` {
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
