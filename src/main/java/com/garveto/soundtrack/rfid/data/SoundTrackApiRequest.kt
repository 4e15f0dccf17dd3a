/*
 * Builds an OkHttp request from the stored URL parts, optional bearer token and idempotency key,
 * runs it on the IO dispatcher, and turns a failed response into an ApiException.
 */
package com.garveto.soundtrack.rfid.data

import com.garveto.soundtrack.rfid.model.ErrorEnvelope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends one JSON request to the SoundTrack API and decodes the response body as [T].
 * Unit results and blank bodies are returned as [Unit]; a blank body for any other type is an
 * [ApiException].
 */
internal class SoundTrackApiRequest(
    val baseUrl: String,
    val method: String,
    val path: String,
    val bodyJson: String?,
    val token: String?,
    val idempotencyKey: String?,
    val api: SoundTrackApi,
) {
    /**
     * Inline with reified T so T::class and the typed decode work, and moved to Dispatchers.IO
     * because execute() blocks the thread.
     */
    suspend inline fun <reified T> invoke(): T = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + path
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
        if (token != null) builder.header("Authorization", "Bearer $token")
        if (idempotencyKey != null) builder.header("Idempotency-Key", idempotencyKey)
        val body = bodyJson?.toRequestBody(SoundTrackApi.JSON)
        // GET never sends bodyJson; post and patch take a non-null body, so EMPTY is sent when
        // bodyJson is null; any other method fails before a call is made.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(body ?: SoundTrackApi.EMPTY)
            "PATCH" -> builder.patch(body ?: SoundTrackApi.EMPTY)
            else -> error("Unsupported method $method")
        }
        api.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Error bodies that are not a valid envelope, such as HTML, decode to null here
                // instead of hiding the HTTP status.
                val parsed = runCatching {
                    api.json.decodeFromString<ErrorEnvelope>(text)
                }.getOrNull()
                val error = parsed?.error
                // For example, a 503 with no envelope gives code "http_503" and the temporarily
                // unavailable message.
                throw ApiException(
                    status = response.code,
                    code = error?.code ?: "http_${response.code}",
                    message = error?.message ?: when {
                        response.code == 429 -> "Too many requests. Wait briefly and try again."
                        response.code in 500..599 -> "SoundTrack is temporarily unavailable; try again."
                        response.code == 404 -> "SoundTrack API route not found. Check the paired gateway URL."
                        else -> "Request failed"
                    },
                )
            }
            // The cast succeeds only when T accepts Unit; otherwise a blank success body raises
            // empty_response with the success status.
            if (T::class == Unit::class || text.isBlank()) {
                Unit as? T ?: throw ApiException(response.code, "empty_response", "SoundTrack returned an empty response")
            } else {
                api.json.decodeFromString(text)
            }
        }
    }
}
