/*
 * Serializable resource and action pair, matched against requested operations by Principal.can.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class Permission(
    val resource: String,
    val action: String,
)
