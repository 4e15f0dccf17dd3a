/*
 * Checks the path from tag reads to the gateway: reads are queued and listed, classified by the
 * gateway or from cached jobs, and uploaded in batches. Uploads are driven both by flushOnce and
 * by RfidUploadWorker. Each test pairs, then scans or runs inventory, sometimes after revoking the
 * reader or stopping the gateway. The checks cover the queue counts, SyncState, the outcome of
 * each recent tag and the reads the gateway received.
 */
package com.garveto.soundtrack.rfid

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garveto.soundtrack.rfid.data.FlushResult
import com.garveto.soundtrack.rfid.data.RecentTag
import com.garveto.soundtrack.rfid.data.RfidUploadWorker
import com.garveto.soundtrack.rfid.data.ScanOutcome
import com.garveto.soundtrack.rfid.data.SyncState
import com.garveto.soundtrack.rfid.model.OperationalMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScanAndUploadTest : AppTest() {
    @Test
    fun readsAreQueuedListedNewestFirstAndClassifiedByTheGateway() {
        pair()
        scan()
        // Waits until no recent tag is still Pending, so every outcome comes from the gateway.
        val recent = await { repository.recent.value.takeIf { tags -> tags.none { it.outcome == ScanOutcome.Pending } } }
        val stats = repository.stats.value
        assertTrue(stats.totalReads > 0 && stats.queued > 0)
        // The recent list holds one entry per unique tag, its counts add up to the total reads,
        // and it is ordered newest first by seenAt.
        assertEquals(recent.size, stats.uniqueTags)
        assertEquals(recent.sumOf { it.count }, stats.totalReads)
        assertEquals(recent.sortedByDescending { it.seenAt }, recent)
        // A read that is not a duplicate is Recognized when its EPC belongs to a seeded asset and
        // Unknown otherwise, and the EPC is used as the failure message.
        val seeded = gateway.assets().mapNotNull { it.epc }.toSet()
        recent.filter { it.outcome != ScanOutcome.Duplicate }.forEach { tag ->
            assertEquals(tag.epc, if (tag.epc in seeded) ScanOutcome.Recognized else ScanOutcome.Unknown, tag.outcome)
        }
    }

    @Test
    fun queuedReadsUploadWithTheirBatchKey() = runBlocking {
        pair()
        scan()
        assertTrue(repository.stats.value.queued > 0)
        // flushOnce sends one batch per call, so the loop drains the queue until a call sends
        // nothing.
        while (repository.flushOnce() == FlushResult.Sent) Unit
        assertEquals(0, repository.stats.value.queued)
        assertTrue(gateway.reads().isNotEmpty())
        assertEquals(gateway.reads().size, repository.stats.value.uploaded)
        // Every uploaded read carries the zone "dock" given when the reader was paired.
        assertTrue(gateway.reads().all { it.zone == "dock" })
    }

    @Test
    fun refusedCredentialStopsUploadAndShowsTheGatewaysMessage() = runBlocking {
        pair()
        // The reader is revoked before scanning, so the first flush is refused, the reads stay
        // queued and the gateway receives none.
        gateway.revoke("RDR-1")
        scan()
        assertEquals(FlushResult.CredentialError, repository.flushOnce())
        val sync = repository.sync.value as SyncState.CredentialError
        assertTrue(sync.message, sync.message.startsWith("Reader RDR-1 has been revoked"))
        assertTrue(repository.stats.value.queued > 0)
        assertTrue(gateway.reads().isEmpty())
    }

    @Test
    fun unreachableGatewayKeepsReadsQueuedAndTagsOffline() = runBlocking {
        pair()
        gateway.stop()
        scan()
        // With the gateway down, the flush asks for a retry and the sync state turns Offline.
        assertEquals(FlushResult.Retry, repository.flushOnce())
        assertTrue(repository.sync.value is SyncState.Offline)
        assertTrue(repository.stats.value.queued > 0)
        await { repository.recent.value.takeIf { tags -> tags.all { it.outcome == ScanOutcome.OfflineQueued || it.outcome == ScanOutcome.Duplicate } } }
        // runBlocking takes the type of its last expression, and JUnit needs the test method to
        // return void.
        Unit
    }

    @Test
    fun cachedJobsGiveTheOutcomeWhileOffline() = runBlocking {
        pair()
        signIn("supervisor@example.test")
        repository.assign(OperationalMode.Preparation, "J-1")
        fun manifest(jobId: String) = repository.jobs.value.single { it.id == jobId }.manifest.mapNotNull { it.epc }
        // From the cached manifests, an EPC in J-1 is expected as CorrectJob, the active job's
        // outcome, and one in J-2 as WrongJob.
        val expected = manifest("J-1").associateWith { ScanOutcome.CorrectJob } + manifest("J-2").associateWith { ScanOutcome.WrongJob }
        // The gateway is stopped only after sign-in and assignment, so the outcomes can only come
        // from the cached jobs.
        gateway.stop()
        val seen = mutableListOf<RecentTag>()
        // The collector keeps every emission on another thread, so `seen` is always read and
        // written under its own lock.
        val collector = launch(Dispatchers.Default) { repository.recent.collect { tags -> synchronized(seen) { seen += tags } } }
        repository.startInventory()
        withTimeout(20_000) {
            // Runs inventory until some manifest EPC shows an outcome other than Duplicate, with a
            // 20 s limit.
            while (synchronized(seen) { seen.none { it.epc in expected && it.outcome != ScanOutcome.Duplicate } }) delay(100)
        }
        repository.stopInventory()
        collector.cancel()
        // Any other EPC has nothing to be judged against offline, so it may only be Pending or
        // OfflineQueued.
        synchronized(seen) { seen.filter { it.outcome != ScanOutcome.Duplicate } }.forEach { tag ->
            val outcome = expected[tag.epc]
            if (outcome != null) assertEquals(tag.epc, outcome, tag.outcome)
            else assertTrue(tag.epc, tag.outcome == ScanOutcome.Pending || tag.outcome == ScanOutcome.OfflineQueued)
        }
    }

    @Test
    fun uploadWorkerSucceedsFailsOnRefusedCredentialAndRetriesOffline() {
        pair()
        scan()
        val workManager = WorkManager.getInstance(app)
        fun work(): WorkInfo.State {
            val request = OneTimeWorkRequestBuilder<RfidUploadWorker>().build()
            workManager.enqueue(request)
            // A retried run goes back to ENQUEUED with runAttemptCount above 0, so the wait ends
            // on that state as well as on any finished state.
            return await { workManager.getWorkInfoById(request.id).get()?.takeIf { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }.state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work())
        assertTrue(gateway.reads().isNotEmpty())
        gateway.revoke("RDR-1")
        scan()
        // With the reader revoked the worker fails outright instead of retrying.
        assertEquals(WorkInfo.State.FAILED, work())
        gateway.stop()
        // With the gateway stopped the worker asks for a retry and is enqueued again.
        assertEquals(WorkInfo.State.ENQUEUED, work())
    }
}
