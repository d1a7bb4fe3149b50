/*
 * Holds fixed composable lambdas that capture no outside state, so each one is built once as a
 * field of a single object and the same instance is passed wherever it is used. The receiver types
 * match the slots they fill: a row of actions, or the content of an animated visibility block.
 */
package com.ralvevik.client.ui.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R

object `ComposableSingletons$ComponentsKt` {
    internal val emptyActions: @Composable (RowScope.() -> Unit) = {
    }

    /**
     * The content description comes from a string resource, so screen readers announce the back
     * action in the app's language.
     */
    internal val backIcon: @Composable (() -> Unit) = { Icon(painterResource(R.drawable.ic_arrow_back_24dp), stringResource(R.string.acc_back)) }

    /**
     * The bar spans the full available width and takes the theme's secondary color.
     */
    internal val loadingBar: @Composable (AnimatedVisibilityScope.() -> Unit) = {
            LinearProgressIndicator(Modifier.fillMaxWidth(), MaterialTheme.colorScheme.secondary)
    }

    /**
     * The drawable is the platform's built-in one, not an app resource, and the description is a
     * literal string.
     */
    internal val clearSearchIcon: @Composable (() -> Unit) = { Icon(painterResource(android.R.drawable.ic_menu_close_clear_cancel), "Clear") }
}
