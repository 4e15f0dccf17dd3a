/*
 * Serializable error wrapper; a missing error field decodes as null.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(
    val error: ApiErrorBody? = null
)
