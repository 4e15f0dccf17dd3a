/*
 * Bundles queued reads under one batch id, separate from each read's id.
 */
package com.garveto.soundtrack.rfid.model

data class QueuedBatch(
    val id: String,
    val reads: List<QueuedRead>,
)
