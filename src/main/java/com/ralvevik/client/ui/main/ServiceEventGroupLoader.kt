/*
 * Fetches the server list for a fixed group id through the view model's loadGroup, passing true.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.dto.entities.ServersCache

/**
 * Loads a group's servers.
 */
internal class ServiceEventGroupLoader(private val viewModel: MainViewModel, private val groupId: String) {
    suspend fun load(): List<ServersCache> = viewModel.loadGroup(groupId, true)
}
