/*
 * Debug reader that fabricates tag reads. startInventory launches a loop on a private
 * default-dispatcher scope that emits one random observation every 140 ms. open, stopInventory and
 * close only move the connection state between Ready, Scanning and Closed. The single job field
 * keeps at most one loop running, and startInventory does not check that open ran first.
 */
package com.garveto.soundtrack.rfid.hardware

import com.garveto.soundtrack.rfid.model.TagObservation
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SimulatedRfidReader : RfidReader {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Room for 128 reads lets emit rarely suspend the loop when collectors lag; with no collector
     * at all, emitted reads are dropped.
     */
    private val _observations = MutableSharedFlow<TagObservation>(extraBufferCapacity = 128)
    private val _triggerEvents = MutableSharedFlow<PhysicalTriggerEvent>(extraBufferCapacity = 4)
    private val _state = MutableStateFlow(ReaderState(connection = ReaderConnection.Closed, backend = "Debug simulator", firmwareVersion = "sim-1"))
    private var job: Job? = null

    override val observations: Flow<TagObservation> = _observations
    override val triggerEvents: Flow<PhysicalTriggerEvent> = _triggerEvents
    override val state: StateFlow<ReaderState> = _state

    override suspend fun open() {
        _state.value = _state.value.copy(connection = ReaderConnection.Ready)
    }

    override suspend fun startInventory() {
        // A repeat call while the loop runs returns early, so only one loop emits.
        if (job?.isActive == true) return
        _state.value = _state.value.copy(connection = ReaderConnection.Scanning)
        job = scope.launch {
            while (isActive) {
                // The EPC is a fixed prefix plus a value from 1 to 17 in uppercase hex, padded to
                // 8 digits, so 10 becomes 0000000A. The RSSI is drawn from -72 to -39.
                _observations.emit(
                    TagObservation("E280116060000209" + Random.nextInt(1, 18).toString(16).padStart(8, '0').uppercase(), Random.nextInt(-72, -38)),
                )
                delay(140)
            }
        }
    }

    override suspend fun stopInventory() {
        job?.cancel()
        // Clearing the job lets a later startInventory launch a fresh loop.
        job = null
        _state.value = _state.value.copy(connection = ReaderConnection.Ready)
    }

    override suspend fun close() {
        // Stopping first ends the loop and briefly sets Ready before Closed.
        stopInventory()
        _state.value = _state.value.copy(connection = ReaderConnection.Closed)
    }
}
