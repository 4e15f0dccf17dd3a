/*
 * Holds serializable classification results with a required server time; items default to empty
 * when the field is missing.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class ScanClassificationPage(
    val items: List<ScanClassificationResult> = emptyList(),
    val serverTime: String,
)
