/*
 * Serializable asset record; only subtype may be omitted, decoding to null, while every other
 * field is required.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    val id: String,
    val assetCode: String,
    val name: String,
    val category: String,
    val subtype: String? = null,
    val status: String
)
