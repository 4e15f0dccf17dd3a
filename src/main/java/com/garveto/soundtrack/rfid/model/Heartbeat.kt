/*
 * Serializable device status record in which every field has a default, so Heartbeat() with no
 * arguments builds a complete value.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class Heartbeat(
    val firmwareVersion: String? = null,
    val hardwareModel: String = "Zebra TC27 + RFD40 Premium Plus (RFD4031)",
    val health: Map<String, String> = emptyMap()
)
