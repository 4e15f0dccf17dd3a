/*
 * One commissioning check, holding an id, a label, its current status and detail text.
 */
package com.garveto.soundtrack.rfid.data

data class CommissioningCheck(
    val id: String,
    val label: String,
    val status: CommissioningStatus,
    val detail: String,
)
