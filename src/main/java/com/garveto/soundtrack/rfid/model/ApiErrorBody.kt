/*
 * Serializable error payload; missing code or message fields decode to the defaults.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val code: String = "unknown",
    val message: String = "Request failed"
)
