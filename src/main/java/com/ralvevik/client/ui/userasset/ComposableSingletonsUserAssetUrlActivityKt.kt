/*
 * Holds the two icon lambdas for the URL asset editor's actions. Each one reads its drawable and
 * accessibility label from resources.
 */
package com.ralvevik.client.ui.userasset

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R

/**
 * Static composable lambdas used by the URL asset editor.
 */
object ComposableSingletonsUserAssetUrlActivityKt {
    /**
     * Draws the ic_fab_check drawable with the save label for screen readers.
     */
    val saveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fab_check),
            contentDescription = stringResource(R.string.acc_save)
        )
    }

    /**
     * Neither icon here sets a size modifier.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_delete)
        )
    }
}
