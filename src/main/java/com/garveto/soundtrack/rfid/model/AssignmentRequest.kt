/*
 * Serializable request payload: mode is required, jobId defaults to null.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class AssignmentRequest(
    val jobId: String? = null,
    val mode: String
)
