/*
 * File-private pair of reader and warehouse identifiers.
 */
package com.garveto.soundtrack.rfid.ui

private data class ReaderCredentialClaims(
    val readerId: String,
    val warehouseId: String,
)
