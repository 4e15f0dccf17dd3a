/*
 * Mirrors each emitted job list into the view model state, replacing the previous list as a whole.
 */
package com.garveto.soundtrack.rfid.ui

import com.garveto.soundtrack.rfid.model.Job

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class JobListCollector(
    private val viewModel: ScanViewModel
) : FlowCollector<List<Job>> {
    override suspend fun emit(value: List<Job>) {
        // The copy call keeps every other field of the state as it was.
        viewModel._state.update { it.copy(jobs = value) }
    }
}
