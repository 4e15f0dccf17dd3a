/*
 * Plain value holder; as a data class it gets structural equality and copy.
 */
package com.garveto.soundtrack.rfid.data

data class ProvisioningConfig(val baseUrl: String, val readerId: String, val warehouseId: String, val zone: String)
