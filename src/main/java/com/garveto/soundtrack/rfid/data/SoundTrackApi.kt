/*
 * Wraps the reader's gateway HTTP API as suspend functions over one shared OkHttp client and one
 * JSON codec. Most calls encode their input with the shared codec, then pass the base URL, path,
 * method, optional bearer token and body to the private request helper, which hands them with this
 * instance to SoundTrackApiRequest and decodes into the caller's type, or Unit when nothing is
 * read back. Login and MFA rewrite selected HTTP failures into user-facing errors. Base URLs are
 * checked by validateEndpoint, and the update manifest is fetched separately from an absolute
 * HTTPS URL.
 */
package com.garveto.soundtrack.rfid.data

import com.garveto.soundtrack.rfid.model.Asset
import com.garveto.soundtrack.rfid.model.AssignmentRequest
import com.garveto.soundtrack.rfid.model.DiagnosticResponse
import com.garveto.soundtrack.rfid.model.Heartbeat
import com.garveto.soundtrack.rfid.model.LoginResponse
import com.garveto.soundtrack.rfid.model.MobileJobPage
import com.garveto.soundtrack.rfid.model.ReaderSelf
import com.garveto.soundtrack.rfid.model.RfidBatch
import com.garveto.soundtrack.rfid.model.ScanClassificationPage
import com.garveto.soundtrack.rfid.model.ScanClassificationRequest
import com.garveto.soundtrack.rfid.model.UpdateManifest
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Both properties are published so the inline reified helpers and SoundTrackApiRequest can reach
 * them. The codec ignores unknown response fields and leaves null properties out when encoding.
 */
class SoundTrackApi(
    @PublishedApi internal val client: OkHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(true).build(),
    @PublishedApi internal val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {
    // This is the only call that forwards an idempotency key with its body.
    suspend fun postReads(baseUrl: String, token: String, idempotencyKey: String, batch: RfidBatch) {
        val body = json.encodeToString(RfidBatch.serializer(), batch)
        request<Unit>(baseUrl, "/events/rfid", "POST", token, body, idempotencyKey)
    }

    suspend fun heartbeat(baseUrl: String, token: String, heartbeat: Heartbeat) {
        val body = json.encodeToString(Heartbeat.serializer(), heartbeat)
        request<Unit>(baseUrl, "/warehouse/readers/health", "POST", token, body)
    }

    suspend fun readerSelf(baseUrl: String, token: String): ReaderSelf =
        request(baseUrl, "/warehouse/readers/self", "GET", token)

    // The health check sits at the gateway root, outside the versioned API path.
    suspend fun gatewayHealth(baseUrl: String) {
        // Only a trailing "/v1" is removed, so a base ending in "/v1" loses that suffix before
        // "/healthz" is added, and any other base is used unchanged. No token is sent.
        request<Unit>(baseUrl.removeSuffix("/v1"), "/healthz", "GET")
    }

    suspend fun diagnosticUpload(baseUrl: String, token: String, checkId: String): DiagnosticResponse {
        // The reified encodeToString infers a Map<String, String> serializer, so the body is a
        // one-field JSON object.
        val body = json.encodeToString(mapOf("checkId" to checkId))
        return request(baseUrl, "/warehouse/readers/diagnostics", "POST", token, body)
    }

    suspend fun classify(baseUrl: String, token: String, epcs: List<String>): ScanClassificationPage {
        val body = json.encodeToString(ScanClassificationRequest(epcs))
        return request(baseUrl, "/warehouse/readers/classify", "POST", token, body)
    }

    // The email is trimmed and the password is sent as typed, with no token. Statuses 401, 404 and
    // 429 become new ApiExceptions with fixed codes, and any other status is rethrown unchanged.
    // Transport failures are rewrapped as an IOException that keeps the original as its cause.
    suspend fun login(baseUrl: String, email: String, password: String): LoginResponse = try {
        val body = json.encodeToString(mapOf("email" to email.trim(), "password" to password))
        request(baseUrl, "/auth/login", "POST", null, body)
    } catch (failure: ApiException) {
        throw when (failure.status) {
            401 -> ApiException(
                failure.status,
                "invalid_credentials",
                "Email or password was not accepted. Use an active password-based SoundTrack account—not HireTrack, SSO, or the reader credential.",
            )

            404 -> ApiException(
                failure.status,
                "operator_login_unavailable",
                "Operator login is unavailable at this gateway. Re-pair the reader with the production SoundTrack API URL.",
            )

            429 -> ApiException(
                failure.status,
                "login_rate_limited",
                "Too many sign-in attempts. Wait a minute, then try again.",
            )

            else -> failure
        }
    } catch (failure: java.io.IOException) {
        throw IOException(
            "Cannot reach SoundTrack operator login. Check the handheld network and paired gateway URL.",
            failure,
        )
    }
    // Only a 401 is rewritten. Unlike login, network errors propagate as they are.
    suspend fun completeMfa(baseUrl: String, challengeToken: String, code: String): LoginResponse = try {
        val body = json.encodeToString(mapOf("challengeToken" to challengeToken, "code" to code))
        request(baseUrl, "/auth/login/mfa", "POST", null, body)
    } catch (failure: ApiException) {
        throw if (failure.status == 401) ApiException(
            failure.status,
            "invalid_mfa_code",
            "The authenticator code is invalid or expired. Start sign-in again if the next code also fails.",
        ) else failure
    }

    suspend fun logout(baseUrl: String, sessionToken: String) {
        request<Unit>(baseUrl, "/auth/logout", "POST", sessionToken)
    }

    suspend fun jobs(baseUrl: String, sessionToken: String): MobileJobPage =
        request(baseUrl, "/warehouse/mobile/jobs", "GET", sessionToken)

    suspend fun latestRelease(manifestUrl: String): UpdateManifest =
        requestAbsolute(manifestUrl)

    suspend fun assignReader(baseUrl: String, sessionToken: String, readerId: String, request: AssignmentRequest) {
        val body = json.encodeToString(AssignmentRequest.serializer(), request)
        // The parameter named request shadows the member function, so the call has to be qualified
        // with this.
        this.request<Unit>(baseUrl, "/readers/${urlSegment(readerId)}/assignment", "PATCH", sessionToken, body)
    }

    // URLEncoder does form encoding, so "A B/1" becomes "A+B%2F1". The same encoding is used for
    // path segments in the other calls.
    suspend fun resolveAsset(baseUrl: String, sessionToken: String, reference: String): Asset =
        request(baseUrl, "/assets/resolve?reference=${urlSegment(reference)}", "GET", sessionToken)

    suspend fun assignTag(baseUrl: String, sessionToken: String, assetId: String, epc: String) {
        val body = json.encodeToString(mapOf("epc" to epc))
        request<Unit>(baseUrl, "/assets/${urlSegment(assetId)}/tag", "POST", sessionToken, body)
    }

    suspend fun validateEndpoint(raw: String, allowDebugHttp: Boolean): String = withContext(Dispatchers.Default) {
        val value = raw.trim().removeSuffix("/")
        if (value.startsWith("http://") && allowDebugHttp) {
            val uri = runCatching { URI(value) }.getOrElse { throw IllegalArgumentException("Enter a valid debug HTTP URL") }
            require(uri.host == "10.0.2.2" || uri.host == "localhost") { "Debug HTTP is limited to emulator loopback" }
            return@withContext value
        }
        require(value.startsWith("https://")) { "Production endpoint must use HTTPS" }
        val uri = runCatching { URI(value) }.getOrElse { throw IllegalArgumentException("Enter a valid HTTPS URL") }
        require(uri.scheme == "https" && !uri.host.isNullOrBlank()) { "Enter a valid HTTPS API URL" }
        value
    }

    // Must be inline to keep T reified. Note that the constructor takes method before path, unlike
    // this helper's own parameter order.
    private suspend inline fun <reified T> request(
        baseUrl: String,
        path: String,
        method: String,
        token: String? = null,
        bodyJson: String? = null,
        idempotencyKey: String? = null,
    ): T = SoundTrackApiRequest(baseUrl, method, path, bodyJson, token, idempotencyKey, this).invoke<T>()

    // Runs on the IO dispatcher because execute() blocks. A URL that cannot be parsed raises an
    // IOException, and a non-HTTPS one raises IllegalArgumentException. The body is read before
    // the status check, and any non-2xx code becomes an ApiException whose code string includes
    // the status, for example update_manifest_503.
    private suspend inline fun <reified T> requestAbsolute(url: String): T = withContext(Dispatchers.IO) {
        val uri = runCatching { URI(url) }.getOrElse { throw IOException("Invalid update manifest URL") }
        require(uri.scheme == "https" && !uri.host.isNullOrBlank()) { "Update manifest must use HTTPS" }
        client.newCall(Request.Builder().url(url).header("Accept", "application/json").get().build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(response.code, "update_manifest_${response.code}", "Update service returned ${response.code}")
            json.decodeFromString<T>(text)
        }
    }

    private fun urlSegment(segment: String): String =
        URLEncoder.encode(segment, Charsets.UTF_8.name())

    companion object {
        // Shared JSON media type and empty request body; both are published so the inline helpers
        // can use them.
        @PublishedApi internal val JSON = "application/json; charset=utf-8".toMediaType()
        @PublishedApi internal val EMPTY = ByteArray(0).toRequestBody(JSON)
    }
}
