/*
 * One tag read; its time defaults to wall-clock epoch milliseconds at construction.
 */
package com.garveto.soundtrack.rfid.model

data class TagObservation(
    val epc: String,
    val rssi: Int,
    val observedAtEpochMs: Long = System.currentTimeMillis(),
)
