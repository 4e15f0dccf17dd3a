/*
 * Tests ZebraRfdReader as a release build of the app creates it, through the app's own repository,
 * against the Sleds test object. Sleds holds the sled that is in range and can raise trigger
 * presses and releases. @Before puts a sled with two tags in range, and @After closes the
 * repository and clears the sled, so each test opens the reader fresh. The tests cover opening,
 * scanning while the trigger is held, fast press-and-release cycles, the commissioning trigger
 * step and opening with no sled.
 */
package com.garveto.soundtrack.rfid

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.data.CommissioningStatus
import com.garveto.soundtrack.rfid.hardware.PhysicalTriggerEvent
import com.garveto.soundtrack.rfid.hardware.ReaderConnection
import com.garveto.soundtrack.rfid.hardware.ZebraRfdReader
import com.zebra.rfid.api3.ReaderDevice
import com.zebra.rfid.api3.Sleds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Release build (BuildConfig.DEBUG false) with the Zebra SDK stand-in on the classpath: the app's
 * own repository and reader, as SoundTrackRfidApp builds them, against a stand-in sled.
 * Run by the release profile only (mvn -Prelease test).
 */
@RunWith(AndroidJUnit4::class)
class ReleaseReaderTest {
    private val repository by lazy { ApplicationProvider.getApplicationContext<SoundTrackRfidApp>().container.repository }
    /**
     * A getter rather than a stored value, so each use reads the repository's current reader.
     */
    private val reader get() = repository.reader

    @Before fun putSledInRange() { Sleds.inRange = ReaderDevice(SLED, REGION, TAGS) }

    /**
     * The reader is closed before the sled is removed, so closing still finds the device it
     * opened.
     */
    @After fun closeReader() {
        runBlocking { repository.close() }
        Sleds.inRange = null
    }

    @Test fun factoryGivesTheZebraReaderWhichOpensReadyWithTheSledsNameAndRegion() = runBlocking<Unit> {
        assertTrue(reader is ZebraRfdReader)
        repository.openReader()
        val state = reader.state.value
        assertEquals(ReaderConnection.Ready, state.connection)
        // The backend name is "Zebra " followed by the sled's name, here "Zebra SLED-0042".
        assertEquals("Zebra $SLED", state.backend)
        assertEquals(true, state.regionConfigured)
        assertEquals(REGION, state.regionName)
    }

    @Test fun triggerPressScansTheSledsTagsUntilReleased() = runBlocking<Unit> {
        repository.openReader()
        // Starting undispatched subscribes to the trigger events before pressTrigger runs, so the
        // press event is not missed.
        val pressed = async(start = CoroutineStart.UNDISPATCHED) { reader.triggerEvents.first() }
        Sleds.pressTrigger()
        withTimeout(5_000) {
            assertEquals(PhysicalTriggerEvent.Pressed, pressed.await())
            reader.state.first { it.connection == ReaderConnection.Scanning }
            val seen = mutableMapOf<String, Int>()
            // Records the latest RSSI for each EPC and stops once the map equals TAGS exactly,
            // meaning both tags were seen with RSSI -41 and -58.
            reader.observations.first { seen[it.epc] = it.rssi; seen == TAGS }
        }
        // A fresh undispatched collector for the release, started before the trigger is let go.
        val released = async(start = CoroutineStart.UNDISPATCHED) { reader.triggerEvents.first() }
        Sleds.releaseTrigger()
        withTimeout(5_000) {
            assertEquals(PhysicalTriggerEvent.Released, released.await())
            reader.state.first { it.connection == ReaderConnection.Ready }
        }
    }

    @Test fun aQuickPressAndReleaseAlwaysLeavesInventoryStopped() = runBlocking<Unit> {
        repository.openReader()
        // For each of 20 fast cycles the reader must settle back to Ready within 200 ms, so no
        // stop is lost behind its start.
        repeat(20) {
            Sleds.pressTrigger()
            Sleds.releaseTrigger()
            delay(200)
            assertEquals("after press $it", ReaderConnection.Ready, reader.state.value.connection)
        }
    }

    @Test fun commissioningTriggerTestPassesOnPress() = runBlocking<Unit> {
        repository.openReader()
        // Undispatched, so the step is already waiting for the trigger when it is pressed.
        val step = async(start = CoroutineStart.UNDISPATCHED) { repository.testPhysicalTrigger() }
        Sleds.pressTrigger()
        step.await()
        // Only the commissioning entry with id "trigger" is checked.
        assertEquals(CommissioningStatus.Passed, repository.commissioning.value.single { it.id == "trigger" }.status)
    }

    @Test fun openWithNoSledInRangeEndsInError() = runBlocking<Unit> {
        // The sled is cleared after @Before set it, so the open finds nothing.
        Sleds.inRange = null
        assertTrue(runCatching { repository.openReader() }.isFailure)
        val state = reader.state.value
        assertEquals(ReaderConnection.Error, state.connection)
        // The message also serves as the assertion text, so a failure shows what the reader
        // reported.
        assertTrue(state.message, state.message!!.startsWith("No RFD4031 found"))
    }

    private companion object {
        const val SLED = "SLED-0042"
        const val REGION = "EU"
        /**
         * Two tags with the RSSI that the sled reports for each, compared as a whole map in the
         * trigger test.
         */
        val TAGS = mapOf("30000000000000000000A001" to -41, "30000000000000000000A002" to -58)
    }
}
