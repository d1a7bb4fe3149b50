/*
 * Holds the icon and title composables for the routing settings screen as reusable lambdas: add
 * rule, more options, edit, and a rule title. Each icon lambda pairs a drawable with a localized
 * accessibility description taken from string resources.
 */
package com.ralvevik.client.ui.routing

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvevik.client.R

internal object ComposableSingletonsRoutingSettingActivityKt {
    internal val addRuleIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_add_24dp),
            stringResource(R.string.acc_add_rule)
        )
    }
    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            painterResource(
                R.drawable.ic_more_vert_24dp
            ),
            stringResource(R.string.acc_more)
        )
    }
    /**
     * The LazyItemScope receiver means this can only be called inside a lazy list item block,
     * where it shows the rule title in bodyLarge with 16dp padding on every side.
     */
    internal val ruleTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.routing_settings_rule_title),
            Modifier.padding(
                16.dp
            ),
            style = MaterialTheme.typography.bodyLarge
        )
    }
    /**
     * Same pattern as the other icons; only the drawable and the description differ.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            painterResource(
                R.drawable.ic_edit_24dp
            ),
            stringResource(R.string.acc_edit)
        )
    }
}
