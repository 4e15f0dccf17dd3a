/*
 * Runs MainActivity under Robolectric from the unpaired state and checks what appears on screen
 * and in the repository. The first test checks the pairing screen and the welcome tones, then the
 * Bluetooth permission request, and shows that the reader retries only once the permissions are
 * granted. The second decodes a provisioning code into the pairing form and pairs with it. The
 * third enters mismatched credentials and expects the gateway's refusal on the pairing screen.
 * Screen state is read through the compose rule, and gateway and repository state through the base
 * class.
 */
package com.garveto.soundtrack.rfid

import android.Manifest
import android.content.pm.PackageManager
import android.media.ToneGenerator
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.hardware.ReaderConnection
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** The app started unpaired, as a person first sees it. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {
    /**
     * The rule launches MainActivity before each test, so every test starts on the first screen
     * the app shows.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsPairingPlaysTheWelcomeAndRetriesTheReaderOnceBluetoothIsGranted() {
        compose.onNodeWithText("Pair this handheld").assertExists()
        // Idling the main looper for 200 ms runs the scheduled work that plays the tones, and
        // ShadowToneGenerator records them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // containsAll checks only that both tones played, not their order or any other tones.
        assertTrue(ShadowToneGenerator.getPlayedTones().map { it.type() }.containsAll(listOf(ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_8)))
        // The shadow keeps the activity's most recent permission request, including its request
        // code, which is passed back below.
        val request = shadowOf(compose.activity).lastRequestedPermission
        val asked = listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(asked, request.requestedPermissions.toList())
        // Until the permissions are granted, the reader stays Closed rather than reaching Ready.
        assertEquals(ReaderConnection.Closed, repository.readerState.value.connection)
        // Granting in the shadow does not call back into the activity, so the result callback is
        // invoked by hand with both entries granted.
        shadowOf(app).grantPermissions(*asked.toTypedArray())
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        // The block yields null until the connection is Ready, so await keeps waiting until the
        // retried reader opens.
        await { repository.readerState.value.connection.takeIf { it == ReaderConnection.Ready } }
    }

    @Test
    fun aProvisioningCodeFillsThePairingFormAndPairs() {
        // Provisioning payload with version 1 and the gateway URL, reader, warehouse, zone and
        // token that pairing needs.
        val json = """{"version":1,"gatewayUrl":"${gateway.url}","readerId":"RDR-1","warehouseId":"WH-1","zone":"dock","token":"$token"}"""
        // The code has the "STP1:" prefix, but its payload cannot be decoded, so the form reports
        // it as invalid.
        compose.onNodeWithText("Provisioning code").performTextInput("STP1:nonsense")
        compose.onNodeWithText("Not a valid provisioning code").assertExists()
        // The JSON is encoded as URL-safe Base64 with no padding and no line breaks after the
        // prefix, and once decoded the form shows the reader ID "RDR-1".
        compose.onNodeWithText("STP1:nonsense").performTextReplacement("STP1:" + Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        compose.onNodeWithText("RDR-1").assertExists()
        compose.onNodeWithText("Pair").performScrollTo().performClick()
        // Waits until the pairing config has been saved, after which the scan screen replaces the
        // pairing form.
        await { repository.settings.config.value }
        compose.onNodeWithText("Hold to scan").assertExists()
        assertEquals("RDR-1", repository.self.value?.id)
    }

    @Test
    fun aPairingErrorShowsOnThePairingScreen() {
        compose.onNodeWithText("Gateway URL").performTextInput(gateway.url)
        compose.onNodeWithText("Reader ID").performTextInput("RDR-1")
        compose.onNodeWithText("Warehouse ID").performTextInput("WH-1")
        // RDR-2's device token is entered for reader RDR-1, so the gateway refuses the pair with a
        // mismatch.
        compose.onNodeWithText("Device token").performScrollTo().performTextInput(gateway.seed.readers.first { it.id == "RDR-2" }.deviceToken)
        compose.onNodeWithText("Pair").performScrollTo().performClick()
        // onAllNodesWithText with firstOrNull returns null while the message is absent, so await
        // can retry where an assertion would fail at once.
        await { compose.onAllNodesWithText("Credential does not match this reader and warehouse").fetchSemanticsNodes().firstOrNull() }
        // After the refusal the app stays on the pairing screen.
        compose.onNodeWithText("Pair this handheld").assertExists()
    }
}
