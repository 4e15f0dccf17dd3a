/*
 * Serializable job record whose manifest defaults to an empty list, so input that leaves out the
 * manifest still decodes.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class Job(
    val id: String,
    val jobNumber: String,
    val title: String,
    val status: String,
    val manifest: List<JobManifestAsset> = emptyList()
)
