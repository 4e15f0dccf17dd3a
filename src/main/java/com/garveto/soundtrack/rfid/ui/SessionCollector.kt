/*
 * Stores each emitted session in the state field named operator.
 */
package com.garveto.soundtrack.rfid.ui

import com.garveto.soundtrack.rfid.model.Session

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class SessionCollector(
    private val viewModel: ScanViewModel
) : FlowCollector<Session?> {
    override suspend fun emit(value: Session?) {
        // A null session replaces any earlier one, so operator becomes null.
        viewModel._state.update { it.copy(operator = value) }
    }
}
