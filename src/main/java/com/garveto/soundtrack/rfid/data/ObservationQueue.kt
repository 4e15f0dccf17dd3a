/*
 * Holds tag reads in a local SQLite table until acknowledge deletes them, handing them out in
 * batches. enqueue validates and inserts one read, silently dropping a repeat of the same EPC in
 * the same five-second bucket. claimBatch tags the oldest unclaimed rows with a batch id, or
 * returns the oldest batch already tagged. Callers must acknowledge that id, or claimBatch keeps
 * returning the same batch. Every public method is synchronized on the instance, so calls on one
 * queue object never interleave.
 */
package com.garveto.soundtrack.rfid.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.garveto.soundtrack.rfid.model.QueuedBatch
import com.garveto.soundtrack.rfid.model.QueuedRead
import com.garveto.soundtrack.rfid.model.TagObservation
import java.time.Instant
import java.util.UUID

class ObservationQueue(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE observations (
    id TEXT PRIMARY KEY,
    epc TEXT NOT NULL,
    rssi INTEGER NOT NULL,
    zone TEXT NOT NULL,
    observed_at TEXT NOT NULL,
    dedup_bucket INTEGER NOT NULL,
    batch_id TEXT,
    created_at INTEGER NOT NULL,
    UNIQUE(epc, dedup_bucket)
)""")
        // This index serves claimBatch, which filters on batch_id and orders by created_at.
        db.execSQL("CREATE INDEX observations_batch_idx ON observations(batch_id, created_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    fun enqueue(observation: TagObservation, zone: String): Boolean {
        // An invalid EPC returns false, the same result as a duplicate, so callers cannot tell the
        // two apart.
        val epc = normalizeEpc(observation.epc) ?: return false
        val values = ContentValues().apply {
            put("id", UUID.randomUUID().toString())
            put("epc", epc)
            // Clamped, e.g. 5 is stored as 0 and -130 as -120.
            put("rssi", observation.rssi.coerceIn(-120, 0))
            // Trimmed and cut to 80 characters; a blank zone falls back to "mobile".
            put("zone", zone.trim().take(80).ifBlank { "mobile" })
            put("observed_at", Instant.ofEpochMilli(observation.observedAtEpochMs).toString())
            // Reads of the same tag within one window share a bucket and are dropped by the UNIQUE constraint
            put("dedup_bucket", observation.observedAtEpochMs / DEDUP_WINDOW_MS)
            // This is insert time, and it alone orders claiming and batch contents.
            put("created_at", System.currentTimeMillis())
        }
        // CONFLICT_IGNORE makes a duplicate insert return -1 instead of throwing.
        return writableDatabase.insertWithOnConflict("observations", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /**
     * One transaction covers lookup, tagging and read-back, so they see one consistent table; null
     * means nothing is tagged or queued.
     */
    @Synchronized
    fun claimBatch(maxReads: Int = 200): QueuedBatch? {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // An earlier unacknowledged batch is handed out again before a new one is claimed
            val existingBatch = db.rawQuery("SELECT batch_id FROM observations WHERE batch_id IS NOT NULL ORDER BY created_at LIMIT 1", emptyArray()).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
            // maxReads is clamped, so 0 claims 1 row and 1000 claims 500; reads enqueued meanwhile
            // wait until this batch is acknowledged.
            val batchId = existingBatch ?: UUID.randomUUID().toString().also { id ->
                db.execSQL(
                    "UPDATE observations SET batch_id=? WHERE id IN (SELECT id FROM observations WHERE batch_id IS NULL ORDER BY created_at LIMIT ?)",
                    arrayOf<Any>(id, maxReads.coerceIn(1, 500))
                )
            }
            val reads = db.rawQuery("SELECT id,epc,rssi,zone,observed_at FROM observations WHERE batch_id=? ORDER BY created_at", arrayOf(batchId)).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(QueuedRead(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4)))
                    }
                }
            }
            db.setTransactionSuccessful()
            // If no rows were unclaimed, the fresh id tagged nothing and null is returned.
            if (reads.isEmpty()) null else QueuedBatch(batchId, reads)
        } finally { db.endTransaction() }
    }

    /**
     * Deletes every row of the batch and returns how many; an unknown id returns 0.
     */
    @Synchronized fun acknowledge(batchId: String): Int = writableDatabase.delete("observations", "batch_id=?", arrayOf(batchId))
    /**
     * Counts claimed and unclaimed rows alike.
     */
    @Synchronized fun count(): Int = readableDatabase.rawQuery("SELECT count(*) FROM observations", emptyArray()).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    /**
     * Also removes batches already claimed, so a later acknowledge of them returns 0.
     */
    @Synchronized fun clear(): Int = writableDatabase.delete("observations", null, null)

    companion object {
        private const val DB_NAME = "rfid-offline-queue.db"
        private const val DB_VERSION = 1
        const val DEDUP_WINDOW_MS = 5_000L
        // Strips whitespace and uppercases, then accepts only even-length hex of 8 to 128
        // characters, e.g. "e2 00 12 34" gives "E2001234" and "ABC" gives null.
        fun normalizeEpc(raw: String): String? {
            val normal = raw.filterNot(Char::isWhitespace).uppercase()
            return normal.takeIf { it.length in 8..128 && it.length % 2 == 0 && it.all { c -> c in '0'..'9' || c in 'A'..'F' } }
        }
    }
}
