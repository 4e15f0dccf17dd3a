/*
 * Serializable session holding a token, its expiry as a plain string, and its principal.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val token: String,
    val expiresAt: String,
    val principal: Principal,
)
