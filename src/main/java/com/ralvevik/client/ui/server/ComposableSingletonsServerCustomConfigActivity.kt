/*
 * Holds the delete and save icons for the custom config screen as composable fields of one object,
 * so each is allocated once and reused across recompositions.
 */
package com.ralvevik.client.ui.server

import androidx.compose.runtime.Composable
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R

/**
 * Both icons take their content description from string resources, so screen readers announce the
 * action.
 */
internal object `ComposableSingletons$ServerCustomConfigActivityKt` {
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
