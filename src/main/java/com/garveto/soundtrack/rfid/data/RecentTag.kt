/*
 * Immutable record of a seen tag: EPC, signal strength, sighting count and scan outcome,
 * defaulting to Pending with no asset details.
 */
package com.garveto.soundtrack.rfid.data

data class RecentTag(
    val epc: String,
    val rssi: Int,
    val seenAt: Long,
    val count: Int,
    val outcome: ScanOutcome = ScanOutcome.Pending,
    val assetCode: String? = null,
    val assetName: String? = null,
    val detail: String? = null,
)
