/*
 * Turns a prefixed, URL-safe base64 JSON string into a ProvisioningPayload. Any bad prefix,
 * encoding, JSON, version or blank field yields null instead of an exception.
 */
package com.garveto.soundtrack.rfid.data

import android.util.Base64
import kotlinx.serialization.json.Json

object ProvisioningCode {
    /**
     * Extra JSON fields are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private const val PREFIX = "STP1:"

    fun decode(raw: String): ProvisioningPayload? = runCatching {
        val value = raw.trim()
        require(value.startsWith(PREFIX)) { "Not a SoundTrack provisioning code" }
        // Uses the URL-safe alphabet without padding; malformed input throws inside runCatching.
        val decoded = Base64.decode(value.removePrefix(PREFIX), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val payload = json.decodeFromString<ProvisioningPayload>(decoded.toString(Charsets.UTF_8))
        require(payload.version == 1) { "Unsupported provisioning code version" }
        // Readers, warehouses and tokens that are only whitespace are rejected too.
        require(payload.readerId.isNotBlank() && payload.warehouseId.isNotBlank() && payload.token.isNotBlank())
        payload
    }.getOrNull()
}
