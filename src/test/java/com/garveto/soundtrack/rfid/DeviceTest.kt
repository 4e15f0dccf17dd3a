/*
 * Exercises the handheld's device features end to end: pairing and its refusals, heartbeat health,
 * the commissioning checklist, the update check, sound cues and unpairing. Tests call the
 * repository directly, or a view model built the way the app builds it, then poll with await while
 * the main looper runs. Stopping the gateway before scan() leaves reads in the offline queue,
 * which is how the queued-read refusals are reached.
 */
package com.garveto.soundtrack.rfid

import android.content.Intent
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.data.CommissioningStatus.ActionRequired
import com.garveto.soundtrack.rfid.data.CommissioningStatus.Failed
import com.garveto.soundtrack.rfid.data.CommissioningStatus.Passed
import com.garveto.soundtrack.rfid.data.CommissioningStatus.Running
import com.garveto.soundtrack.rfid.data.ProvisioningConfig
import com.garveto.soundtrack.rfid.data.SecureSettings
import com.garveto.soundtrack.rfid.data.UpdateState
import com.garveto.soundtrack.rfid.feedback.AudioFeedback
import com.garveto.soundtrack.rfid.model.OperationalMode
import com.garveto.soundtrack.rfid.ui.Destination
import com.garveto.soundtrack.rfid.ui.NoticeSeverity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(AndroidJUnit4::class)
class DeviceTest : AppTest() {
    /**
     * Shadow of the main looper, used to run posted work and to advance its clock with idleFor.
     */
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun pairingIsCheckedWithTheGatewayAndKeptAcrossRestarts() {
        assertEquals("RDR-1", pair().id)
        // The gateway has received a heartbeat carrying the simulated reader's firmware.
        assertEquals("sim-1", gateway.heartbeat("RDR-1")?.firmwareVersion)
        // A new SecureSettings reads preferences afresh, as the app would after a restart.
        val restarted = SecureSettings(app)
        assertEquals(ProvisioningConfig(gateway.url, "RDR-1", "WH-1", "dock"), restarted.config.value)
        assertEquals(token, restarted.deviceToken())
    }

    @Test
    fun pairingRefusesBlankIdsAnotherReadersCredentialAndAnIdentityChangeWithQueuedReads() {
        // Returns the message of the exception provision throws, or null if provision succeeds.
        fun refusal(readerId: String, token: String) =
            runCatching { runBlocking { repository.provision(gateway.url, readerId, "WH-1", "dock", token) } }.exceptionOrNull()?.message
        val otherToken = gateway.seed.readers.first { it.id == "RDR-2" }.deviceToken
        assertEquals("Reader and warehouse IDs are required", refusal(" ", token))
        assertEquals("Credential does not match this reader and warehouse", refusal("RDR-1", otherToken))
        // Neither refused call left a pairing stored.
        assertNull(SecureSettings(app).config.value)
        pair()
        gateway.stop()
        scan()
        // With reads queued offline, switching to RDR-2 is refused even though the token given is
        // RDR-2's own.
        assertEquals("Upload or discard queued reads before changing reader identity", refusal("RDR-2", otherToken))
        assertEquals("RDR-1", SecureSettings(app).config.value?.readerId)
    }

    @Test
    fun heartbeatAndReaderStatusReachTheDeviceState() {
        // A sticky battery broadcast with level 45 on a scale of 50, which the heartbeat reports
        // as 90 percent (45 × 100 / 50).
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        pair()
        val state = await { viewModel().state.value.takeIf { it.readerServiceId != null && it.readerConnection == "Reader ready" } }
        assertEquals("Dock door handheld", state.readerLabel)
        assertEquals("sim-1", state.readerFirmware)
        assertFalse(state.readerAttention)
        val health = requireNotNull(gateway.heartbeat("RDR-1")).health
        assertEquals("90", health["batteryPercent"])
        assertEquals("Debug simulator", health["readerBackend"])
        // No reads have been taken, so the reported queue depth is 0.
        assertEquals("0", health["queueDepth"])
    }

    @Test
    fun commissioningRunsTheChecklistAndTheTriggerTestWaitsTwelveSeconds() {
        pair()
        val viewModel = viewModel()
        viewModel.runCommissioning()
        val checks = await { repository.commissioning.value.takeIf { checks -> checks.last().status == Passed } }
        // Eight checks in order. The await above waits only for the last check to pass, so the
        // others are read as they stand at that moment.
        assertEquals(listOf(Passed, Passed, ActionRequired, ActionRequired, Failed, ActionRequired, ActionRequired, Passed), checks.map { it.status })
        viewModel.testPhysicalTrigger()
        fun trigger() = repository.commissioning.value.single { it.id == "trigger" }.status
        await { trigger().takeIf { it == Running } }
        // Advancing 11 of the 12 seconds leaves the test Running; one more second ends it as
        // Failed, because no physical press arrives.
        mainLooper.idleFor(Duration.ofSeconds(11))
        assertEquals(Running, trigger())
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals(Failed, trigger())
    }

    @Test
    fun updateCheckReportsThatThisBuildHasNoUpdateChannel() {
        pair()
        val viewModel = viewModel()
        viewModel.checkForUpdate()
        val update = await { viewModel.state.value.update as? UpdateState.NotConfigured }
        assertEquals("No controlled update channel is configured for this build", update.message)
    }

    @Test
    fun soundCuesFollowTheSettingWhichIsKeptAcrossRestarts() {
        pair()
        val viewModel = viewModel()
        // Completes the text-to-speech initialisation so queued announcements can be spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        await { viewModel.state.value.readerConnection.takeIf { it == "Reader ready" } }
        // Two looper seconds let the connection announcement play.
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.contains("RFID reader connected to SoundTrack."))
        ShadowToneGenerator.reset()
        viewModel.syncNow()
        assertEquals(NoticeSeverity.Success, await { viewModel.state.value.takeIf { it.notice != null }?.noticeSeverity })
        viewModel.assign(OperationalMode.Observe, null)
        assertEquals(NoticeSeverity.Error, await { viewModel.state.value.takeIf { it.noticeSeverity == NoticeSeverity.Error }?.noticeSeverity })
        mainLooper.idle()
        // The successful sync played ACK and the failed assign played NACK, in that order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_NACK), ShadowToneGenerator.getPlayedTones().map { it.type() })
        viewModel.setAudioEnabled(false)
        // A new AudioFeedback reads false, which shows the setting was persisted.
        assertFalse(AudioFeedback(app).enabled.value)
        ShadowToneGenerator.reset()
        viewModel.syncNow()
        await { viewModel.state.value.notice }
        mainLooper.idle()
        // With sound off, the same successful sync plays no tone.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    @Test
    fun unpairIsRefusedWhileReadsAreQueuedUnlessTheyAreDiscarded() {
        pair()
        gateway.stop()
        scan()
        val viewModel = viewModel()
        viewModel.navigate(Destination.Device)
        // Refused while reads are queued: the notice carries the reason and the pairing stays.
        viewModel.unpair(false)
        assertEquals("Queued observations must be uploaded first", await { viewModel.state.value.notice })
        assertNotNull(viewModel.state.value.config)
        viewModel.unpair(true)
        // Discarding succeeds: the pairing is gone, the view is back on Scan, the queue is empty
        // and the token is removed from storage.
        val state = await { viewModel.state.value.takeIf { it.config == null } }
        assertEquals(Destination.Scan, state.destination)
        assertEquals(0, repository.stats.value.queued)
        assertNull(SecureSettings(app).deviceToken())
    }
}
