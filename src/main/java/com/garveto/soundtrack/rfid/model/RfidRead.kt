/*
 * Holds one serializable RFID read; with no @SerialName, each property is serialized under its
 * Kotlin name.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class RfidRead(
    val epc: String,
    val rssi: Int,
    val zone: String,
    val ts: String
)
