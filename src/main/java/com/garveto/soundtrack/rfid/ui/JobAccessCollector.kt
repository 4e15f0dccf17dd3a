/*
 * Feeds each job access value from a flow into the view model's shared state, one emission at a
 * time.
 */
package com.garveto.soundtrack.rfid.ui

import com.garveto.soundtrack.rfid.data.JobAccessState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Stores each access state under jobAccess.
 */
private class JobAccessCollector(
    private val viewModel: ScanViewModel
) : FlowCollector<JobAccessState> {
    override suspend fun emit(value: JobAccessState) {
        // The update call retries its copy if another collector changed the state meanwhile, so no
        // field is lost.
        viewModel._state.update { it.copy(jobAccess = value) }
    }
}
