/*
 * Groups RFID reads under one reader and warehouse; the two IDs are serialized under the
 * snake_case names reader_id and warehouse_id.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RfidBatch(
    @SerialName("reader_id") val readerId: String,
    @SerialName("warehouse_id") val warehouseId: String,
    val reads: List<RfidRead>
)
