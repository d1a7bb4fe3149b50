/*
 * Defines top-level composable lambdas for subscription actions: five icons for add, update,
 * share, edit and delete, plus OK and Cancel button labels. Each value is created once when the
 * file's properties initialize and is then reused, so callers pass the same instance wherever that
 * content is needed. Every icon takes its accessibility label from a string resource, and both
 * labels read localized text the same way.
 */
package com.ralvevik.client.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.ralvevik.client.R

internal val addSubscriptionIcon = composableLambdaInstance(-153104244, false, @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_add_24dp),
        contentDescription = stringResource(id = R.string.acc_add_subscription)
    )
})

/**
 * Shows the restore drawable for the update action, and its label refers to subscriptions in the
 * plural.
 */
internal val updateSubscriptionsIcon = composableLambdaInstance(1654110211, false, @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_restore_24dp),
        contentDescription = stringResource(id = R.string.acc_update_subscriptions)
    )
})

internal val shareSubscriptionIcon = composableLambdaInstance(1919943801, false, @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_share_24dp),
        contentDescription = stringResource(id = R.string.acc_share_subscription)
    )
})

internal val editSubscriptionIcon = composableLambdaInstance(1516157428, false, @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_edit_24dp),
        contentDescription = stringResource(id = R.string.acc_edit)
    )
})

/**
 * Uses the same drawable and label as the delete icon in the edit screen file, but it is a
 * separate instance with its own key.
 */
internal val deleteSubscriptionIcon = composableLambdaInstance(-1722703331, false, @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(id = R.string.acc_delete)
    )
})

// Button contents: these receive the button's RowScope
internal val okButtonText = composableLambdaInstance(1886275478, false, @Composable { _: RowScope ->
    Text(text = stringResource(id = R.string.action_ok))
})

/**
 * The scope parameter goes unused, so the label sits in the row with no weight or alignment
 * modifier.
 */
internal val cancelButtonText = composableLambdaInstance(110200404, false, @Composable { _: RowScope ->
    Text(text = stringResource(id = R.string.action_cancel))
})
