/*
 * Wraps one gateway call and returns its JSON reply as T. The request is assembled from base URL,
 * path, optional headers and method. The response body is read once as text. Failures are turned
 * into ApiException, while success either decodes the text or yields Unit.
 */
package com.garveto.soundtrack.rfid.data

import com.garveto.soundtrack.rfid.model.ErrorEnvelope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T : Any> gatewayHealthRequest(
    baseUrl: String,
    path: String,
    token: String?,
    idempotencyKey: String?,
    bodyJson: String?,
    method: String,
    api: SoundTrackApi,
): T {
    val request = Request.Builder()
        .url(baseUrl.trimEnd('/') + path)
        .header("Accept", "application/json")
    // Each header is added only when its value is non-null. A null token sends no Authorization
    // header at all.
    token?.let { request.header("Authorization", "Bearer $it") }
    idempotencyKey?.let { request.header("Idempotency-Key", it) }
    val body = bodyJson?.toRequestBody(SoundTrackApi.JSON)
    when (method) {
        "GET" -> request.get()
        "PATCH" -> request.patch(body ?: SoundTrackApi.EMPTY)
        "POST" -> request.post(body ?: SoundTrackApi.EMPTY)
        else -> error("Unsupported method $method")
    }
    api.client.newCall(request.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val error = runCatching {
                api.json.decodeFromString<ErrorEnvelope>(text).error
            }.getOrNull()
            val message = error?.message ?: when (response.code) {
                404 -> "SoundTrack API route not found. Check the paired gateway URL."
                429 -> "Too many requests. Wait briefly and try again."
                in 500..599 -> "SoundTrack is temporarily unavailable; try again."
                else -> "Request failed"
            }
            throw ApiException(response.code, error?.code ?: "http_${response.code}", message)
        }
        if (T::class == Unit::class || text.isBlank()) {
            // The cast succeeds only when T is Unit, and then even a non-blank body is returned
            // unparsed. Any other T with a blank body throws empty_response carrying the success
            // status code.
            return Unit as? T ?: throw ApiException(response.code, "empty_response", "SoundTrack returned an empty response")
        }
        // Parse errors from api.json propagate as they are and are not wrapped in ApiException.
        return api.json.decodeFromString<T>(text)
    }
}
