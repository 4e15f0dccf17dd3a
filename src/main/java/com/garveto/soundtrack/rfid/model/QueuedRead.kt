/*
 * One queued read with its own id; observedAt stays an unparsed string.
 */
package com.garveto.soundtrack.rfid.model

data class QueuedRead(
    val id: String,
    val epc: String,
    val rssi: Int,
    val zone: String,
    val observedAt: String,
)
