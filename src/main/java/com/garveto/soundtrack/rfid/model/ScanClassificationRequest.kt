/*
 * Wraps a list of EPC strings in a serializable request for classification.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class ScanClassificationRequest(
    val epcs: List<String>,
)
