/*
 * Drives the request helpers against the test gateway and a bare local HTTP server, calling them
 * directly rather than through the repository. The first test pairs and signs in, then sends each
 * kind of request with a base URL that ends in a slash. It checks a reply field from each, and
 * checks that a refused MFA call arrives as an ApiException with the gateway's error code. The
 * second test serves 204 with no body on every path and expects both asset calls to report
 * "empty_response".
 */
package com.garveto.soundtrack.rfid

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.data.ApiException
import com.garveto.soundtrack.rfid.data.SoundTrackApi
import com.garveto.soundtrack.rfid.data.completeMfaRequest
import com.garveto.soundtrack.rfid.data.diagnosticUploadRequest
import com.garveto.soundtrack.rfid.data.gatewayHealthRequest
import com.garveto.soundtrack.rfid.data.performAssetRequest
import com.garveto.soundtrack.rfid.data.performRequest
import com.garveto.soundtrack.rfid.model.DiagnosticResponse
import com.garveto.soundtrack.rfid.model.LoginResponse
import com.garveto.soundtrack.rfid.model.ReaderSelf
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The request forms in data/SoundTrackApi*.kt, against the gateway stand-in. */
@RunWith(AndroidJUnit4::class)
class GatewayRequestTest : AppTest() {
    private val api = SoundTrackApi()

    @Test
    fun aBaseUrlEndingInASlashReachesTheGatewaysRoutes() = runBlocking {
        pair()
        signIn("supervisor@example.test")
        // The asset route gets the signed-in operator's session token, while the reader routes get
        // the base class's `token`.
        val session = repository.operator.value!!.token
        // Every path below starts with "/", so simply joining the two strings would give
        // "…//healthz"; the helpers must still reach the gateway's routes.
        val base = gateway.url + "/"
        gatewayHealthRequest<Unit>(base, "/healthz", null, null, null, "GET", api)
        assertEquals("c-1", diagnosticUploadRequest<DiagnosticResponse>(base, "/warehouse/readers/diagnostics", token, null, """{"checkId":"c-1"}""", "POST", api).checkId)
        assertEquals("RDR-1", api.performRequest<ReaderSelf>(base, "/warehouse/readers/self", token, null, null, "GET").id)
        assertEquals("A-5", api.performAssetRequest(base, "/assets/resolve?reference=CBL-001", session, null, null, "GET").id)
        // An invented challenge token must be refused. If the call succeeded, the cast of null to
        // ApiException would throw, and any other exception type fails the cast too.
        val refused = runCatching {
            completeMfaRequest<LoginResponse>(base, "/auth/login/mfa", null, null, """{"challengeToken":"none","code":"000000"}""", "POST", api)
        }.exceptionOrNull() as ApiException
        assertEquals("invalid_challenge", refused.code)
    }

    @Test
    fun aSuccessfulEmptyReplyWhereAValueIsDueIsAnApiException() = runBlocking {
        // Port 0 lets the system choose a free port on the loopback address, and backlog 0 takes
        // the system default.
        val noContent = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A length of -1 tells HttpServer to send no body at all, so every path answers 204
            // with nothing to parse.
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val url = "http://localhost:${noContent.address.port}"
        try {
            // The higher-level resolveAsset and the lower performAssetRequest must both turn the
            // empty success into the same error code.
            listOf(
                runCatching { api.resolveAsset(url, "s", "CBL-001") },
                runCatching { api.performAssetRequest(url, "/assets/resolve?reference=CBL-001", "s", null, null, "GET") },
            ).forEach { assertEquals("empty_response", (it.exceptionOrNull() as ApiException).code) }
        } finally {
            // Stopping with no delay frees the port even when an assertion above has failed.
            noContent.stop(0)
        }
    }
}
