package com.ralvevik.client.ui.main

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards every collected service event to the view model.
 */
internal class ServiceEventCollector(private val viewModel: MainViewModel) : FlowCollector<MainServiceEvent> {
    /**
     * Events reach the view model one at a time, in emission order.
     */
    override suspend fun emit(value: MainServiceEvent) {
        viewModel.handleServiceEvent(value)
    }
}
