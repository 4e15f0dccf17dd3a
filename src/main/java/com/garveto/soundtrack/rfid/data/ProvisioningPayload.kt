/*
 * Serializable settings for provisioning a reader, with zone defaulting to "mobile" when omitted.
 */
package com.garveto.soundtrack.rfid.data

import kotlinx.serialization.Serializable

@Serializable
data class ProvisioningPayload(
    val version: Int,
    val gatewayUrl: String,
    val readerId: String,
    val warehouseId: String,
    val zone: String = "mobile",
    val token: String,
)
