/*
 * Background WorkManager job that drains the app repository's upload queue in at most ten batches
 * per run, then chains a follow-up run for any remainder. Each flushOnce result decides the run's
 * result: an empty queue sends a heartbeat and succeeds, Retry defers to WorkManager's backoff,
 * and CredentialError fails.
 */
package com.garveto.soundtrack.rfid.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.garveto.soundtrack.rfid.SoundTrackRfidApp
import java.util.concurrent.TimeUnit

class RfidUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as SoundTrackRfidApp).container.repository
        var flushed = 0
        // Ten Sent results in a row end the loop with flushed at 10, so the run enqueues a
        // continuation instead of sending a heartbeat.
        while (flushed < MAX_BATCHES_PER_RUN) {
            val result = repository.flushOnce()
            if (result != FlushResult.Sent) {
                return when (result) {
                    FlushResult.Empty -> {
                        repository.heartbeat()
                        Result.success()
                    }
                    FlushResult.Retry -> Result.retry()
                    FlushResult.CredentialError -> Result.failure()
                    // Cannot occur after the check above, but the when must be exhaustive.
                    FlushResult.Sent -> Result.success()
                }
            }
            flushed += 1
        }

        // Batch limit reached; remaining items are handled by a follow-up run.
        val continuation = OneTimeWorkRequest.Builder(RfidUploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        // APPEND under the shared UPLOAD_WORK name queues the continuation after the existing
        // unique chain instead of replacing it.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            ScanRepository.UPLOAD_WORK,
            ExistingWorkPolicy.APPEND,
            continuation,
        )
        return Result.success()
    }

    companion object {
        private const val MAX_BATCHES_PER_RUN = 10
    }
}
