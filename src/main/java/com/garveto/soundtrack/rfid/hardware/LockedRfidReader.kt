/*
 * Reader that can never scan: its state is fixed at Locked with the given message. Open, stop and
 * close do nothing, while startInventory throws.
 */
package com.garveto.soundtrack.rfid.hardware

import com.garveto.soundtrack.rfid.model.TagObservation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LockedRfidReader(message: String) : RfidReader {
    private val _state = MutableStateFlow(
        ReaderState(
            connection = ReaderConnection.Locked,
            backend = "Zebra RFID SDK not packaged",
            message = message,
        ),
    )
    /**
     * These are bare shared flows that nothing here emits to, so collectors just suspend.
     */
    override val observations: Flow<TagObservation> = MutableSharedFlow()
    override val triggerEvents: Flow<PhysicalTriggerEvent> = MutableSharedFlow()
    override val state: StateFlow<ReaderState> = _state

    override suspend fun open() = Unit
    /**
     * Throws with the constructor's message, read back from the state, so the error text matches
     * what the state shows.
     */
    override suspend fun startInventory() = throw IllegalStateException(_state.value.message)
    override suspend fun stopInventory() = Unit
    override suspend fun close() = Unit
}
