package com.garveto.soundtrack.rfid

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.hardware.ReaderConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Release build WITHOUT the Zebra SDK: the release profile runs this class from a copy of the test
 * classes that leaves out com/zebra, so the factory finds no SDK. References no stand-in class.
 */
@RunWith(AndroidJUnit4::class)
class ReleaseLockedReaderTest {
    @Test fun withoutTheSdkTheReaderIsLockedAndRefusesToScan() = runBlocking<Unit> {
        // The repository is the one the application itself built, with no test setup around it.
        val repository = ApplicationProvider.getApplicationContext<SoundTrackRfidApp>().container.repository
        val state = repository.reader.state.value
        assertEquals(ReaderConnection.Locked, state.connection)
        assertNotNull(state.message)
        // Starting inventory must throw IllegalStateException carrying the same message the locked
        // state shows.
        val refusal = runCatching { repository.startInventory() }.exceptionOrNull()
        assertTrue(refusal is IllegalStateException)
        assertEquals(state.message, refusal?.message)
    }
}
