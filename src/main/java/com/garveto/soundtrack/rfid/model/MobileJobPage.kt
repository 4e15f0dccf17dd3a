/*
 * Deserializable page of jobs; items defaults to empty, but serverTime is required.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class MobileJobPage(
    val items: List<Job> = emptyList(),
    val serverTime: String,
)
