/*
 * Serializable outcome of classifying one scanned EPC; the asset and job fields are null unless
 * supplied.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class ScanClassificationResult(
    val epc: String,
    val classification: String,
    val assetId: String? = null,
    val assetCode: String? = null,
    val assetName: String? = null,
    val jobId: String? = null,
    val message: String,
)
