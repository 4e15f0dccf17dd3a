/*
 * Holds one reader job's id, job number, title and status as plain strings, serializable through
 * kotlinx.serialization.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class ReaderJob(
    val id: String,
    val jobNumber: String,
    val title: String,
    val status: String,
)
