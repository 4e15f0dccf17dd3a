package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

/**
 * One asset in a job's manifest, with its code, name, optional EPC and state.
 */
@Serializable
data class JobManifestAsset(
    val id: String,
    val assetCode: String,
    val name: String,
    val epc: String? = null,
    val state: String,
)
