/*
 * Tests ObservationQueue on its own, using the application context. The tests check how EPCs are
 * normalised or rejected and how repeat reads of a tag within a time window are dropped. They also
 * check that a claimed batch keeps its ID until it is acknowledged, and that acknowledging it
 * removes its reads.
 */
package com.garveto.soundtrack.rfid.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.model.TagObservation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ObservationQueueTest {
    private val queue = ObservationQueue(ApplicationProvider.getApplicationContext())

    @Test
    fun epcIsNormalisedOrRejected() {
        // Spaces and the trailing newline are removed and the letters upper-cased, which gives a
        // 24-character hex EPC.
        assertEquals("E28011606000020900000001", ObservationQueue.normalizeEpc(" e280 1160 6000 0209 0000 0001\n"))
        // A 7-character EPC, a 9-character one and one containing the non-hex "G" are all
        // rejected.
        assertNull(ObservationQueue.normalizeEpc("E280116"))
        assertNull(ObservationQueue.normalizeEpc("E28011606"))
        assertNull(ObservationQueue.normalizeEpc("E280116G"))
        // An EPC that cannot be normalised is not stored, and enqueue returns false.
        assertFalse(queue.enqueue(TagObservation("not-an-epc", -50, 0), "dock"))
        assertEquals(0, queue.count())
    }

    @Test
    fun sameTagIsStoredOncePerFiveSecondWindow() {
        // The read at 10000 ms is stored. The same tag at 14999 ms, 4999 ms later and in lower
        // case, is dropped, and the read at 15000 ms, 5000 ms later, is stored again.
        assertTrue(queue.enqueue(TagObservation(EPC, -50, 10_000), "dock"))
        assertFalse(queue.enqueue(TagObservation(EPC.lowercase(), -40, 14_999), "dock"))
        assertTrue(queue.enqueue(TagObservation(EPC, -40, 15_000), "dock"))
        assertEquals(2, queue.count())
    }

    @Test
    fun unacknowledgedBatchIsHandedOutAgainUnderTheSameId() {
        (1..3).forEach { queue.enqueue(TagObservation(EPC.dropLast(1) + it, -50, 0), " ") }
        val first = requireNotNull(queue.claimBatch(maxReads = 2))
        assertEquals(2, first.reads.size)
        assertEquals("mobile", first.reads.first().zone)
        // Claiming again before acknowledging returns an equal batch with the same ID and reads.
        assertEquals(first, queue.claimBatch(maxReads = 2))
        // Acknowledging returns 2, the number of reads in the batch.
        assertEquals(2, queue.acknowledge(first.id))
        val next = requireNotNull(queue.claimBatch(maxReads = 2))
        assertNotEquals(first.id, next.id)
        assertEquals(listOf(EPC.dropLast(1) + 3), next.reads.map { it.epc })
        queue.acknowledge(next.id)
        // Once every batch is acknowledged, there is nothing left to claim.
        assertNull(queue.claimBatch())
    }

    private companion object {
        const val EPC = "E28011606000020900000001"
    }
}
