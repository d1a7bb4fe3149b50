/*
 * Fetches the servers for a smart-connect round by passing the round's groupId and true to the
 * view model's loadGroup.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache

/**
 * Loads a subscription round's group.
 */
internal class RoundGroupLoader(
    private val viewModel: MainViewModel,
    private val round: SmartConnectRoundTracker.Round,
) {
    suspend fun load(): List<ServersCache> = viewModel.loadGroup(round.groupId, true)
}
