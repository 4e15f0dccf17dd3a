/*
 * Snapshot of a reader published through its state flow. Null fields mean a value is unknown, and
 * the defaults describe a closed, unavailable reader.
 */
package com.garveto.soundtrack.rfid.hardware

data class ReaderState(
    val connection: ReaderConnection = ReaderConnection.Closed,
    val backend: String = "Unavailable",
    val firmwareVersion: String? = null,
    val powerDbm: Int? = null,
    val regionConfigured: Boolean? = null,
    val regionName: String? = null,
    val message: String? = null,
)
