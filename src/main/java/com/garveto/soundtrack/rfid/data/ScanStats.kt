package com.garveto.soundtrack.rfid.data

/**
 * Counts shown on the scan screen; queued is the number of reads still waiting in the offline
 * queue.
 */
data class ScanStats(
    val totalReads: Int = 0,
    val uniqueTags: Int = 0,
    val queued: Int = 0,
    val uploaded: Int = 0,
    val invalid: Int = 0,
)
