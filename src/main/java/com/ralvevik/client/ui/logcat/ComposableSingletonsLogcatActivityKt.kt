/*
 * Holds five composable lambdas for the logcat screen's toolbar. Each draws a material3 Icon from
 * a drawable resource with a localized content description. Each lambda is created once on this
 * object, so callers reuse the same instance.
 */
package com.ralvevik.client.ui.logcat

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R

// Icon contents for the logcat screen's toolbar actions.
object ComposableSingletonsLogcatActivityKt {
    /**
     * painterResource and stringResource run inside composition, so the icon and its accessibility
     * label follow the current configuration, such as locale or night mode.
     */
    internal val searchIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            painterResource(R.drawable.ic_search_24dp), stringResource(R.string.acc_search)
        )
    }

    internal val copyIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            painterResource(R.drawable.ic_copy), stringResource(R.string.acc_copy_log)
        )

    }

    internal val shareIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            painterResource(R.drawable.ic_share_24dp), stringResource(R.string.acc_share_log)
        )
    }

    internal val deleteIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            painterResource(R.drawable.ic_delete_24dp), stringResource(R.string.acc_clear_log)
        )
    }

    /**
     * Pairs the restore drawable with the refresh label, and screen readers announce that label.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            painterResource(R.drawable.ic_restore_24dp), stringResource(R.string.acc_refresh)
        )
    }
}
