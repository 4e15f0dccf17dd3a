/*
 * Copies each reader value into the state as readerSelf.
 */
package com.garveto.soundtrack.rfid.ui

import com.garveto.soundtrack.rfid.model.ReaderSelf

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ReaderCollector(
    private val viewModel: ScanViewModel
) : FlowCollector<ReaderSelf?> {
    override suspend fun emit(value: ReaderSelf?) {
        // A null emission is written through and clears readerSelf rather than being skipped.
        viewModel._state.update { it.copy(readerSelf = value) }
    }
}
