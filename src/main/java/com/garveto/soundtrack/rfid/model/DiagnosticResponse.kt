/*
 * Serializable diagnostic reply; decoding needs all four fields, as none has a default.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticResponse(
    val accepted: Boolean,
    val checkId: String,
    val readerId: String,
    val serverTime: String
)
