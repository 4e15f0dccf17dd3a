/*
 * Drives the already-paired app through its screens with the compose rule. The tests cover the
 * trigger, the operator sign-in with MFA, the device details and a failed action's notice. Pairing
 * happens in the init block, before the activity starts. Waiting helpers poll the semantics tree,
 * and gateway and repository state is read through the base class.
 */
package com.garveto.soundtrack.rfid

import android.media.ToneGenerator
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.data.ScanOutcome
import com.garveto.soundtrack.rfid.hardware.ReaderConnection
import com.garveto.soundtrack.rfid.stubs.gateway.totp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToneGenerator

/** The app started already paired, driven through its screens. */
@RunWith(AndroidJUnit4::class)
class PairedScreensTest : AppTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The init block runs when the test class is constructed, before JUnit applies the rule that
     * launches MainActivity, so the activity opens already paired.
     */
    init {
        pair()
    }

    /**
     * Requiring a click action picks the tab itself rather than other text with the same words.
     */
    private fun open(tab: String) = compose.onNode(hasText(tab) and hasClickAction()).performClick()

    /**
     * Matches by substring and waits until some node contains the text.
     */
    private fun shown(text: String) = await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().firstOrNull() }

    @Test
    fun holdingTheTriggerScansAndReleasingUploads() {
        // Pressing before the reader is Ready would start no scan.
        await { repository.readerState.value.connection.takeIf { it == ReaderConnection.Ready } }
        // Clears the welcome tones, so only the trigger tones are counted below.
        ShadowToneGenerator.reset()
        // A down with no up keeps the button held, and the label then changes, so the release is
        // sent to the new label.
        compose.onNodeWithText("Hold to scan").performTouchInput { down(center) }
        await { repository.stats.value.totalReads.takeIf { it >= 3 } }
        compose.onNodeWithText("Scanning… release to stop").performTouchInput { up() }
        await { gateway.reads().takeIf { it.isNotEmpty() } }
        // Only the 90 ms tones come from the trigger, and they must be one press tone followed by
        // one release tone.
        val triggerTones = ShadowToneGenerator.getPlayedTones().filter { it.duration() == Duration.ofMillis(90) }
        assertEquals(listOf(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ToneGenerator.TONE_PROP_ACK), triggerTones.map { it.type() })
        // Waits for the gateway's classification, so the outcome label checked below is final
        // rather than Pending.
        val tag = await { repository.recent.value.firstOrNull()?.takeIf { it.outcome != ScanOutcome.Pending } }
        shown(tag.epc)
        shown(tag.outcome.label)
        shown("Reads ${repository.stats.value.totalReads} · Unique ")
    }

    @Test
    fun operatorSignsInWithAnAuthenticatorCodeSeesJobsAndSignsOut() {
        open("Job")
        compose.onNodeWithText("Email").performTextInput("mfa@example.test")
        compose.onNodeWithText("Password").performTextInput(password("mfa@example.test"))
        compose.onNodeWithText("Sign in").performScrollTo().performClick()
        shown("Authenticator code")
        // The code comes from the TOTP secret seeded for this user, so it matches what the gateway
        // expects now.
        compose.onNodeWithText("Authenticator code").performTextInput(totp(gateway.seed.users.first { it.email == "mfa@example.test" }.totpSecret!!))
        compose.onNodeWithText("Verify code").performScrollTo().performClick()
        shown("Morgan Factor · Warehouse supervisor")
        shown("JOB-1001 · Harbour festival main stage (preparing)")
        // JOB-0998 must not appear in the job list, even as part of a longer line.
        assertTrue(compose.onAllNodesWithText("JOB-0998", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Sign out").performClick()
        shown("Operator sign-in")
    }

    @Test
    fun deviceScreenShowsTheReaderAndPairing() {
        open("Device")
        shown("Reader ID: RDR-1")
        shown("Label: Dock door handheld")
        shown("Firmware: sim-1")
        shown("Connection: Reader ready")
        shown("Gateway: ${gateway.url}")
    }

    @Test
    fun aFailedActionShowsItsNoticeWithDetailUntilDismissed() {
        signIn("supervisor@example.test")
        open("Enroll")
        compose.onNodeWithText("Asset reference").performTextInput("NOPE-1")
        compose.onNodeWithText("Find").performScrollTo()
        // The clock stands still, so the notice stays until it is dismissed.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Find").performClick()
        // The notice shows the message, then "HTTP status · error code" on a second line.
        fun notice() = compose.onAllNodesWithText("No asset with code or id \"NOPE-1\"\nHTTP 404 · asset_not_found").fetchSemanticsNodes()
        // With auto-advance off, each await pass moves the clock one frame so that the UI
        // recomposes.
        await { compose.mainClock.advanceTimeByFrame(); notice().firstOrNull() }
        compose.onNodeWithContentDescription("Dismiss").performClick()
        await { compose.mainClock.advanceTimeByFrame(); notice().takeIf { it.isEmpty() } }
    }
}
