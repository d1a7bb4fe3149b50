/*
 * Collects composable pieces for the proxy chain screen: delete, save, add member and remove
 * member icons, plus a header for the member list. Each is a field of one object, so the same
 * lambda is reused on every recomposition. The header's LazyItemScope receiver limits it to use as
 * an item inside a lazy list.
 */
package com.ralvevik.client.ui.server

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

/**
 * Delete and remove member share one drawable but differ in content description, so a screen
 * reader can tell removing a chain member apart from the delete action. The header pads 16dp at
 * the start and 8dp at the top and bottom, leaving the end at zero.
 */
internal object `ComposableSingletons$ServerProxyChainActivityKt` {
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

    // Add member action icon.
    internal val addMemberIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add_24dp),
            contentDescription = stringResource(R.string.acc_add_member)
        )
    }

    // Header item of the chain member list.
    internal val membersHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.server_proxy_chain_members),
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    // Remove member icon.
    internal val removeMemberIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_remove)
        )
    }
}
