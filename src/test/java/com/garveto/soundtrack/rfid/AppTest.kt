package com.garveto.soundtrack.rfid

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.garveto.soundtrack.rfid.data.ScanRepository
import com.garveto.soundtrack.rfid.stubs.gateway.Gateway
import com.garveto.soundtrack.rfid.ui.ScanViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.Shadows.shadowOf

/**
 * The app as SoundTrackRfidApp joins it, next to a fresh gateway stand-in for each test.
 */
abstract class AppTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own gateway, stopped in
     * stopGateway.
     */
    protected val gateway: Gateway = Gateway.start()
    protected val app: SoundTrackRfidApp = ApplicationProvider.getApplicationContext()
    protected val repository: ScanRepository get() = app.container.repository
    /**
     * Token of the seeded reader that pair() provisions.
     */
    protected val token: String get() = gateway.seed.readers.first { it.id == "RDR-1" }.deviceToken

    init {
        // WorkManager keeps one instance per process; each test's application gets its own at once, as
        // after a restart, before any late call of an earlier test's application can take it.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.getInstance(app)
    }

    @After fun stopGateway() = gateway.stop()

    /**
     * Pairs as RDR-1 in WH-1, zone "dock", against this test's gateway.
     */
    protected fun pair() = runBlocking { repository.provision(gateway.url, "RDR-1", "WH-1", "dock", token) }

    protected fun password(email: String) = gateway.seed.users.first { it.email == email }.password

    protected fun signIn(email: String) = runBlocking { repository.login(email, password(email)) }

    /** The view model as MainActivity's factory makes it. */
    protected fun viewModel(): ScanViewModel =
        ScanViewModel.Factory(app.container.repository, app.container.audioFeedback).create(ScanViewModel::class.java)

    /** Runs the main looper, where the view model works, until [value] is non-null. */
    protected fun <T : Any> await(seconds: Int = 10, value: () -> T?): T {
        // Example: the default 10 seconds ends 10 000 ms from now.
        val end = System.currentTimeMillis() + seconds * 1_000
        while (true) {
            // Idling first runs posted main-thread work, so a value it sets is seen on this pass.
            // Polled every 20 ms; a value still null at the deadline throws IllegalStateException
            // "Timed out".
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /** Holds the simulated reader's inventory for [millis], then lets the last read settle. */
    protected fun scan(millis: Long = 800) = runBlocking {
        repository.startInventory()
        delay(millis)
        repository.stopInventory()
        // The 200 ms after stopping lets reads still in flight reach the repository before the
        // test checks them.
        delay(200)
    }
}
