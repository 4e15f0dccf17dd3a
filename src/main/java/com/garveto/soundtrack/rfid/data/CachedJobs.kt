/*
 * A serializable list of jobs with its synchronizedAt timestamp kept as text.
 */
package com.garveto.soundtrack.rfid.data

import com.garveto.soundtrack.rfid.model.Job

import kotlinx.serialization.Serializable

@Serializable
data class CachedJobs(
    val jobs: List<Job>,
    val synchronizedAt: String,
)
