/*
 * Sends one JSON request to the SoundTrack gateway on the IO dispatcher and decodes the reply into
 * the caller's reified type. The headers, method and body are built first. The call then runs
 * synchronously, and its body is read once inside use so the response is closed. Failures become
 * ApiException, using the server's error envelope when it parses and otherwise a message chosen by
 * status code.
 */
package com.garveto.soundtrack.rfid.data

import com.garveto.soundtrack.rfid.model.ErrorEnvelope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T : Any> SoundTrackApi.performRequest(
    baseUrl: String,
    path: String,
    token: String?,
    idempotencyKey: String?,
    bodyJson: String?,
    method: String,
): T = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("${baseUrl.trimEnd('/')}$path")
        .header("Accept", "application/json")
    // A null token or idempotency key leaves that header off the request.
    token?.let { request.header("Authorization", "Bearer $it") }
    idempotencyKey?.let { request.header("Idempotency-Key", it) }
    val body = bodyJson?.toRequestBody(SoundTrackApi.JSON)
    // POST and PATCH need a body, so a null bodyJson sends the shared EMPTY body, while GET
    // ignores any body.
    when (method) {
        "POST" -> request.post(body ?: SoundTrackApi.EMPTY)
        "PATCH" -> request.patch(body ?: SoundTrackApi.EMPTY)
        "GET" -> request.get()
        else -> error("Unsupported method $method")
    }
    client.newCall(request.build()).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // An error body that is not valid JSON yields null here, so the HTTP failure is still
            // reported rather than a parse error.
            val error = runCatching { json.decodeFromString(ErrorEnvelope.serializer(), raw).error }.getOrNull()
            throw ApiException(
                response.code,
                error?.code ?: "http_${response.code}",
                error?.message ?: when (response.code) {
                    404 -> "SoundTrack API route not found. Check the paired gateway URL."
                    429 -> "Too many requests. Wait briefly and try again."
                    in 500..599 -> "SoundTrack is temporarily unavailable; try again."
                    else -> "Request failed"
                },
            )
        }
        // Unit results and empty bodies are not decoded; an empty body for any other type is an error
        if (T::class == Unit::class || raw.isBlank()) Unit as? T
            ?: throw ApiException(response.code, "empty_response", "SoundTrack returned an empty response")
        else json.decodeFromString<T>(raw)
    }
}
