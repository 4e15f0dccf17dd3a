/*
 * Holds one reader's identity, warehouse, status, hardware details, operational mode and active
 * job as a serializable data class.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, so operationalMode falls back to
 * "observe" and the nullable fields to null.
 */
@Serializable
data class ReaderSelf(
    val id: String,
    val label: String? = null,
    val warehouseId: String,
    val status: String,
    val lastSeenAt: String? = null,
    val firmwareVersion: String? = null,
    val hardwareModel: String? = null,
    val operationalMode: String = "observe",
    val activeJob: ReaderJob? = null,
    val serverTime: String = "",
)
