/*
 * Checks three rules the app applies before it trusts input: which provisioning codes decode,
 * which gateway endpoints are accepted, and how permission wildcards match. Each test feeds good
 * and bad input to one piece of code and asserts on the result, the null return or the exception
 * message. Two of the tests are self-contained, while the endpoint test calls SoundTrackApi's
 * suspending validateEndpoint through runBlocking.
 */
package com.garveto.soundtrack.rfid.data

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.model.Permission
import com.garveto.soundtrack.rfid.model.Principal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProvisioningRulesTest {
    /**
     * Builds a code the way the decoder expects one: the prefix, then the JSON as URL-safe Base64
     * with no padding and no line breaks.
     */
    private fun code(json: String, prefix: String = "STP1:") =
        prefix + Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    @Test
    fun provisioningCodeDecodesOnlyAFullVersionOneCode() {
        val json = """{"version":1,"gatewayUrl":"https://gw.example/v1","readerId":"RDR-1","warehouseId":"WH-1","token":"t0k"}"""
        // The leading spaces check that the decoder trims its input before it looks for the
        // prefix.
        val payload = requireNotNull(ProvisioningCode.decode("  " + code(json)))
        // The JSON has no field for the fifth value, so this expects the decoder to fill in
        // "mobile" there.
        assertEquals(ProvisioningPayload(1, "https://gw.example/v1", "RDR-1", "WH-1", "mobile", "t0k"), payload)
        // Each of the following cases must give null rather than throw: a wrong prefix, a blank
        // token, version 2 and text that is not Base64.
        assertNull(ProvisioningCode.decode(code(json, prefix = "STP2:")))
        assertNull(ProvisioningCode.decode(code(json.replace("t0k", " "))))
        assertNull(ProvisioningCode.decode(code(json.replace("\"version\":1", "\"version\":2"))))
        assertNull(ProvisioningCode.decode("STP1:%%%"))
    }

    @Test
    fun endpointMustBeHttpsOrLocalDebugHttp() = runBlocking {
        val api = SoundTrackApi()
        // This expects the spaces and the trailing slash to be removed from the result.
        assertEquals("https://gw.example/v1", api.validateEndpoint(" https://gw.example/v1/ ", allowDebugHttp = false))
        assertEquals("http://localhost:8080", api.validateEndpoint("http://localhost:8080", allowDebugHttp = true))
        val lan = assertThrows(IllegalArgumentException::class.java) { runBlocking { api.validateEndpoint("http://gw.example", true) } }
        assertEquals("Debug HTTP is limited to emulator loopback", lan.message)
        val plain = assertThrows(IllegalArgumentException::class.java) { runBlocking { api.validateEndpoint("http://localhost:8080", false) } }
        assertEquals("Production endpoint must use HTTPS", plain.message)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.validateEndpoint("https://", false) } }
        // Keeps runBlocking's result at Unit, because otherwise the method would return the
        // exception and JUnit only runs test methods that return void.
        Unit
    }

    @Test
    fun permissionWildcardsMatchAnyResourceOrAction() {
        fun principal(vararg permissions: Pair<String, String>) =
            Principal("u", "u@example.com", "U", "role", permissions.map { Permission(it.first, it.second) })
        assertTrue(principal("tags" to "*").can("tags", "write"))
        assertTrue(principal("*" to "read").can("jobs", "read"))
        assertFalse(principal("*" to "read").can("jobs", "write"))
        // This expects names to match case-sensitively, so "Tags" does not grant "tags".
        assertFalse(principal("Tags" to "write").can("tags", "write"))
    }
}
