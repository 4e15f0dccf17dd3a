/*
 * Holds one serializable page of jobs; a missing items field decodes as an empty list.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class JobPage(
    val items: List<Job> = emptyList(),
)
