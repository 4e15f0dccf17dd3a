/*
 * Suspending lifecycle calls (open, startInventory, stopInventory, close) alongside three flows:
 * tag observations, physical trigger transitions, and a state flow holding the latest ReaderState.
 */
package com.garveto.soundtrack.rfid.hardware

import com.garveto.soundtrack.rfid.model.TagObservation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface RfidReader {
    val observations: Flow<TagObservation>
    val triggerEvents: Flow<PhysicalTriggerEvent>
    val state: StateFlow<ReaderState>
    suspend fun open()
    suspend fun startInventory()
    suspend fun stopInventory()
    suspend fun close()
}
