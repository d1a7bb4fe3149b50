/*
 * Holds the save and delete icons as reusable composable lambdas, each pairing a drawable with a
 * localized accessibility description read from string resources.
 */
package com.ralvevik.client.ui.routing

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R

internal object ComposableSingletonsRoutingEditActivityKt {
    /**
     * Stored as a val, so every read returns the same lambda instance rather than building a new
     * one.
     */
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_fab_check),
            stringResource(R.string.acc_save)
        )
    }
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painterResource(
                R.drawable.ic_delete_24dp
            ),
            stringResource(R.string.acc_delete)
        )
    }
}
