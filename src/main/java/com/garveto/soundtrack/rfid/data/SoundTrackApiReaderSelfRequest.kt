/*
 * Visible only inside this module. Issues one blocking OkHttp call from the IO dispatcher and
 * turns its JSON reply into T. The URL is the trimmed base plus path, and headers are added only
 * for values that are present. Unsuccessful statuses throw ApiException. A blank or Unit result
 * returns Unit, and anything else is decoded with the shared json instance.
 */
package com.garveto.soundtrack.rfid.data

import com.garveto.soundtrack.rfid.model.ErrorEnvelope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> SoundTrackApi.readerSelfRequest(
    baseUrl: String,
    path: String,
    token: String?,
    idempotencyKey: String?,
    bodyJson: String?,
    method: String,
): T = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(baseUrl.trimEnd('/') + path)
        .header("Accept", "application/json")
        .apply {
            // Each header is skipped when its value is null, so a null token sends the call
            // without authorization.
            token?.let { header("Authorization", "Bearer $it") }
            idempotencyKey?.let { header("Idempotency-Key", it) }
        }
    val body = bodyJson?.let { raw -> raw.toRequestBody(SoundTrackApi.JSON) }
    // Any verb other than GET, POST or PATCH raises IllegalStateException before a call is made.
    when (method) {
        "GET" -> request.get()
        "POST" -> request.post(body ?: SoundTrackApi.EMPTY)
        "PATCH" -> request.patch(body ?: SoundTrackApi.EMPTY)
        else -> error("Unsupported method $method")
    }
    // The whole body is read into text before the status check, because both the error envelope
    // and the success payload are decoded from it.
    client.newCall(request.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val parsed = runCatching { json.decodeFromString<ErrorEnvelope>(text) }.getOrNull()?.error
            throw ApiException(
                status = response.code,
                code = parsed?.code ?: "http_${response.code}",
                message = parsed?.message ?: when (response.code) {
                    404 -> "SoundTrack API route not found. Check the paired gateway URL."
                    429 -> "Too many requests. Wait briefly and try again."
                    in 500..599 -> "SoundTrack is temporarily unavailable; try again."
                    else -> "Request failed"
                },
            )
        }
        if (T::class == Unit::class || text.isBlank()) {
            Unit as? T ?: throw ApiException(response.code, "empty_response", "SoundTrack returned an empty response")
        } else {
            json.decodeFromString<T>(text)
        }
    }
}
