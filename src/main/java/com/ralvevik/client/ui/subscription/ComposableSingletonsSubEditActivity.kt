/*
 * Holds two icon lambdas as top-level values, so each is built once and the same instance can be
 * passed as content for delete and save actions.
 */
package com.ralvevik.client.ui.subscription

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R

/**
 * Pairs the delete drawable with a string resource label, which screen readers announce since the
 * icon shows no text.
 */
internal val subEditDeleteIcon = composableLambdaInstance(778957419, false, @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(id = R.string.acc_delete)
    )
})

internal val subEditSaveIcon = composableLambdaInstance(-842266160, false, @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_fab_check),
        contentDescription = stringResource(id = R.string.acc_save)
    )
})
