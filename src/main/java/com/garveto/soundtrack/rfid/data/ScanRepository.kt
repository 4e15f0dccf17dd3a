/*
 * Coordinates an RFID handheld's scanning, batch upload, operator sign-in, tag enrollment and
 * commissioning against the SoundTrack gateway, and exposes each piece of state as a read-only
 * StateFlow. Each tag observation from the reader is stored in the local queue, counted and kept
 * in a 30-entry recent list under one lock, and published to the UI at most every 100 ms unless
 * forced. Each stored read then triggers a debounced WorkManager upload request and a debounced
 * batch classification call. flushOnce posts one claimed batch at a time under a mutex. Pairing
 * has to come first: most network methods return early or fail without a saved config and device
 * token, and operator actions also need a session from login or completeMfa.
 */
package com.garveto.soundtrack.rfid.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.garveto.soundtrack.rfid.BuildConfig
import com.garveto.soundtrack.rfid.hardware.RfidReader
import com.garveto.soundtrack.rfid.model.Asset
import com.garveto.soundtrack.rfid.model.AssignmentRequest
import com.garveto.soundtrack.rfid.model.Heartbeat
import com.garveto.soundtrack.rfid.model.LoginResponse
import com.garveto.soundtrack.rfid.model.OperationalMode
import com.garveto.soundtrack.rfid.model.ReaderSelf
import com.garveto.soundtrack.rfid.model.RfidBatch
import com.garveto.soundtrack.rfid.model.RfidRead
import com.garveto.soundtrack.rfid.model.Session
import com.garveto.soundtrack.rfid.model.TagObservation
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns all scan, sync and session state for one paired reader; the flows below are its only public
 * view of that state.
 */
class ScanRepository(
    private val context: Context,
    val settings: SecureSettings,
    private val queue: ObservationQueue,
    private val api: SoundTrackApi,
    val reader: RfidReader
) {
    /**
     * SupervisorJob keeps a failure in one launched job, such as a debounce or a collector, from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Serializes flushOnce so that two callers never claim and post batches at the same time.
     */
    private val flushMutex = Mutex()
    /**
     * These counters, unique, recentIndex and lastUiPublishAt are read and written only while
     * holding scanStateLock, because reader callbacks and classification results update them from
     * different coroutines.
     */
    private var totalReads = 0
    private var invalidReads = 0
    private var uploadedReads = 0
    /**
     * Distinct normalized EPCs seen since the last unpair; its size is the unique count in
     * ScanStats.
     */
    private val unique = mutableSetOf<String>()
    /**
     * Insertion-ordered map, so eviction in record drops the EPC that was inserted first; updating
     * an existing key keeps its original position.
     */
    private val recentIndex = mutableMapOf<String, RecentTag>()
    private val scanStateLock = Any()
    /**
     * Each of these flags stays true while a debounce coroutine is pending, so a burst of reads
     * launches only one coroutine of that kind.
     */
    private val uploadDebounceActive = AtomicBoolean(false)
    private val classificationDebounceActive = AtomicBoolean(false)
    /**
     * Linked set: an EPC read several times before a classification batch runs is sent once, in
     * first-seen order.
     */
    private val classificationPending = linkedSetOf<String>()
    /**
     * Seeded with the persisted queue depth so reads left over from an earlier run show up before
     * the first publish.
     */
    private val _stats = MutableStateFlow(ScanStats(queued = queue.count()))
    val stats = _stats.asStateFlow()
    private val _recent = MutableStateFlow<List<RecentTag>>(emptyList())
    val recent = _recent.asStateFlow()
    private val _sync = MutableStateFlow<SyncState>(SyncState.Idle)
    val sync = _sync.asStateFlow()
    private val _self = MutableStateFlow<ReaderSelf?>(null)
    val self = _self.asStateFlow()
    private val _operator = MutableStateFlow(settings.operatorSession())
    val operator = _operator.asStateFlow()
    // Cached jobs are only restored while an operator session is stored.
    private val cachedJobs = settings.cachedJobs().takeIf { settings.operatorSession() != null }
    private val _jobs = MutableStateFlow(cachedJobs?.jobs.orEmpty())
    val jobs = _jobs.asStateFlow()
    private val _jobsLastSynchronizedAt = MutableStateFlow<String?>(cachedJobs?.synchronizedAt)
    val jobsLastSynchronizedAt = _jobsLastSynchronizedAt.asStateFlow()
    private val _jobAccess = MutableStateFlow<JobAccessState>(JobAccessState.Unknown)
    val jobAccess = _jobAccess.asStateFlow()
    private val _enrollmentAsset = MutableStateFlow<Asset?>(null)
    val enrollmentAsset = _enrollmentAsset.asStateFlow()
    private val _enrollmentEpc = MutableStateFlow("")
    val enrollmentEpc = _enrollmentEpc.asStateFlow()
    private val _mfaChallenge = MutableStateFlow<String?>(null)
    val mfaChallenge = _mfaChallenge.asStateFlow()
    private val _commissioning = MutableStateFlow(defaultCommissioningChecks())
    val commissioning = _commissioning.asStateFlow()
    private val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val update = _update.asStateFlow()
    private val _lastPhysicalTriggerAt = MutableStateFlow<Long?>(null)
    val lastPhysicalTriggerAt = _lastPhysicalTriggerAt.asStateFlow()
    /**
     * Passed straight through from the reader; commissioning and the heartbeat also read its
     * current value.
     */
    val readerState = reader.state
    private var lastUiPublishAt = 0L
    init {
        // Every observation the reader emits is routed through record on a background dispatcher.
        scope.launch { reader.observations.collect(::record) }
        // Only the time of the latest physical trigger press is kept; testPhysicalTrigger waits on
        // the same event stream separately.
        scope.launch { reader.triggerEvents.collect { _lastPhysicalTriggerAt.value = System.currentTimeMillis() } }
    }

    suspend fun openReader() = reader.open()
    suspend fun close() = reader.close()
    suspend fun startInventory() = reader.startInventory()
    /**
     * Forces a final publish so that reads held back by the 100 ms throttle still appear once
     * scanning stops.
     */
    suspend fun stopInventory() { reader.stopInventory(); publishScanSnapshot(force = true) }

    /**
     * Drops the read entirely when the device is not paired. Otherwise the queue decides whether
     * the read is stored; a read it declines is still counted and shown, but is marked Duplicate
     * and triggers neither an upload nor classification.
     */
    private fun record(observation: TagObservation) {
        val config = settings.config.value ?: return
        val epc = ObservationQueue.normalizeEpc(observation.epc)
        val persisted = queue.enqueue(observation, config.zone)
        // A read whose EPC fails normalization is counted as total and invalid but never enters
        // unique or the recent list.
        synchronized(scanStateLock) {
            totalReads += 1
            if (epc == null) {
                invalidReads += 1
            } else {
                unique += epc
                val previous = recentIndex[epc]
                val outcome = if (persisted) classifyFromCache(epc) else ScanOutcome.Duplicate
                // Carries over the previous read count and asset fields, so a second read of a
                // known EPC shows count 2 with the same asset, while the outcome is re-derived
                // from the cached jobs.
                recentIndex[epc] = RecentTag(epc, observation.rssi, observation.observedAtEpochMs, (previous?.count ?: 0) + 1, outcome, previous?.assetCode, previous?.assetName, scanOutcomeDetail(outcome))
                // Caps the list at 30 entries: the 31st distinct EPC evicts the one inserted
                // first.
                while (recentIndex.size > 30) recentIndex.remove(recentIndex.keys.first())
            }
        }
        // Non-forced, so during fast inventory most calls return early inside the throttle.
        publishScanSnapshot()
        if (persisted) {
            scheduleUploadDebounced()
            scheduleClassification(epc)
        }
    }

    /**
     * Pairs the handheld: the endpoint is validated, a heartbeat and a readerSelf call prove the
     * token works, and only then are config and token saved. Any exception from the API or the
     * require checks leaves the previous pairing untouched.
     */
    suspend fun provision(rawBaseUrl: String, readerId: String, warehouseId: String, zone: String, token: String): ReaderSelf {
        val baseUrl = api.validateEndpoint(rawBaseUrl, BuildConfig.DEBUG)
        // A blank zone falls back to "mobile"; reader and warehouse IDs are trimmed before they
        // are checked.
        val config = ProvisioningConfig(baseUrl, readerId.trim(), warehouseId.trim(), zone.trim().ifBlank { "mobile" })
        require(config.readerId.isNotBlank() && config.warehouseId.isNotBlank()) { "Reader and warehouse IDs are required" }
        val current = settings.config.value
        // Changing reader ID while reads are queued is refused, since those reads would be posted
        // under the new identity; re-pairing with the same reader ID is allowed.
        if (current != null && current.readerId != config.readerId && queue.count() > 0) {
            throw IllegalArgumentException("Upload or discard queued reads before changing reader identity")
        }
        val trimmedToken = token.trim()
        api.heartbeat(baseUrl, trimmedToken, heartbeatPayload())
        val self = api.readerSelf(baseUrl, trimmedToken)
        // The gateway's answer has to name the same reader and warehouse that the operator typed
        // in.
        require(self.id == config.readerId && self.warehouseId == config.warehouseId) {
            "Credential does not match this reader and warehouse"
        }
        settings.saveProvisioning(config, trimmedToken)
        _self.value = self
        _sync.value = SyncState.Online("Reader paired")
        _stats.value = _stats.value.copy(queued = queue.count())
        // Starts an upload immediately for any reads that were queued before this pairing.
        scheduleUpload()
        return self
    }

    /**
     * Returns null without a network call when unpaired; API failures are mapped to a sync state
     * by setFailure and also give null.
     */
    suspend fun refreshReaderSelf(): ReaderSelf? {
        val config = settings.config.value ?: return null
        val token = settings.deviceToken() ?: return null
        return runCatching { api.readerSelf(config.baseUrl, token) }
            .onSuccess { _self.value = it; _sync.value = SyncState.Online() }
            .onFailure(::setFailure)
            .getOrNull()
    }

    /**
     * Failures are not thrown; they only change the sync state and flip pending scans to offline.
     */
    suspend fun heartbeat() {
        val config = settings.config.value ?: return
        val token = settings.deviceToken() ?: return
        runCatching { api.heartbeat(config.baseUrl, token, heartbeatPayload()) }
            .onSuccess { _sync.value = SyncState.Online() }
            .onFailure(::setFailure)
    }

    /**
     * Returns Empty when unpaired or when nothing is queued, CredentialError when the token is
     * missing or rejected with 401 or 403, Retry on other failures, and Sent after the batch is
     * acknowledged.
     */
    suspend fun flushOnce(): FlushResult = flushMutex.withLock {
        val config = settings.config.value ?: return FlushResult.Empty
        val token = settings.deviceToken() ?: return FlushResult.CredentialError
        // claimBatch returning null means the queue is drained, so the displayed queue depth is
        // reset to zero.
        val batch = queue.claimBatch() ?: run {
            _stats.value = _stats.value.copy(queued = 0)
            return FlushResult.Empty
        }
        _sync.value = SyncState.Syncing
        runCatching {
            // The batch ID is sent along with the reads, so a batch posted again after a failed
            // attempt keeps the same ID.
            api.postReads(config.baseUrl, token, batch.id, RfidBatch(config.readerId, config.warehouseId,
                batch.reads.map { RfidRead(it.epc, it.rssi, it.zone, it.observedAt) }))
        }.onSuccess {
            // Reads leave the queue only after the gateway accepts the batch; acknowledge returns
            // how many were removed, and that number feeds uploadedReads.
            val uploaded = queue.acknowledge(batch.id)
            synchronized(scanStateLock) { uploadedReads += uploaded }
            publishScanSnapshot(force = true)
            _sync.value = SyncState.Online("${uploaded} observations uploaded")
            return FlushResult.Sent
        }.onFailure {
            setFailure(it)
            // Only 401 and 403 count as credential problems; any other failure, such as a timeout
            // or a 500, asks for a retry.
            return if (it is ApiException && (it.status == 401 || it.status == 403))
                FlushResult.CredentialError else FlushResult.Retry
        }
        return FlushResult.Retry
    }

    /**
     * Needs a paired device; the password is passed through untrimmed while the email is trimmed.
     */
    suspend fun login(email: String, password: String): LoginResponse {
        val config = requireNotNull(settings.config.value) { "Pair the reader first" }
        val response = api.login(config.baseUrl, email.trim(), password)
        applyLogin(response)
        return response
    }

    /**
     * Exchanges the stored challenge token and the code for a session; it throws when there is no
     * pending challenge or when the response still has no session.
     */
    suspend fun completeMfa(code: String): Session {
        val config = requireNotNull(settings.config.value)
        val challenge = requireNotNull(_mfaChallenge.value) { "Start sign-in again" }
        return requireNotNull(applyLogin(api.completeMfa(config.baseUrl, challenge, code)).sessionOrNull())
    }

    /**
     * A response with a session signs the operator in and clears any challenge; a response without
     * one stores its challenge token for completeMfa.
     */
    private suspend fun applyLogin(response: LoginResponse): LoginResponse {
        val session = response.sessionOrNull()
        if (session != null) {
            settings.saveOperatorSession(session)
            _operator.value = session
            _mfaChallenge.value = null
            // Job loading failures other than an expired session do not fail the sign-in.
            runCatching { loadJobs() }
                .onFailure { failure ->
                    if (failure is ApiException && failure.status == 401) throw failure
                }
        } else {
            _mfaChallenge.value = response.challengeToken
        }
        return response
    }

    /**
     * Does nothing without config or an operator session. Only jobs whose status is "preparing" or
     * "checking_in" are kept, and they are cached with the server time so they can be restored at
     * the next start.
     */
    suspend fun loadJobs() {
        val config = settings.config.value ?: return
        val session = _operator.value ?: return
        runCatching { api.jobs(config.baseUrl, session.token) }
            .onSuccess {
                val active = it.items.filter { job -> job.status in activeJobStatuses }
                _jobs.value = active
                _jobsLastSynchronizedAt.value = it.serverTime
                settings.saveJobsCache(CachedJobs(active, it.serverTime))
                _jobAccess.value = JobAccessState.Ready
            }
            .onFailure {
                when {
                    // An expired session also signs the operator out locally before the error
                    // propagates.
                    it is ApiException && it.status == 401 -> {
                        clearOperatorSession()
                        throw it
                    }
                    // Missing permission is treated as a valid empty state: no jobs and
                    // PermissionDenied, without throwing.
                    it is ApiException && it.status == 403 -> {
                        _jobs.value = emptyList()
                        _jobAccess.value = JobAccessState.PermissionDenied
                    }
                    else -> {
                        _jobAccess.value = JobAccessState.Failed(it.message ?: "Jobs could not be loaded")
                        throw it
                    }
                }
            }
    }

    /**
     * Observe mode needs no job and always sends a null job ID; every other mode needs a non-blank
     * job ID. Afterwards readerSelf is reloaded so activeJob reflects the new assignment.
     */
    suspend fun assign(mode: OperationalMode, jobId: String?) {
        val config = requireNotNull(settings.config.value)
        val session = requireNotNull(_operator.value) { "Operator sign-in required" }
        require(mode == OperationalMode.Observe || !jobId.isNullOrBlank()) { "Select a job for this workflow" }
        api.assignReader(config.baseUrl, session.token, config.readerId,
            AssignmentRequest(if (mode == OperationalMode.Observe) null else jobId, mode.wireValue))
        refreshReaderSelf()
    }

    /**
     * An EPC that cannot be normalized is stored as an empty string, which enrollTag then rejects.
     */
    fun setEnrollmentEpc(raw: String) { _enrollmentEpc.value = ObservationQueue.normalizeEpc(raw).orEmpty() }
    suspend fun resolveEnrollmentAsset(reference: String) {
        val config = requireNotNull(settings.config.value) { "Pair the reader first" }
        val session = requireNotNull(_operator.value) { "Operator sign-in required" }
        _enrollmentAsset.value = api.resolveAsset(config.baseUrl, session.token, reference.trim())
    }
    /**
     * Needs a resolved asset and a valid EPC; both inputs are cleared only after the gateway call
     * succeeds, so a failure leaves them in place for another try.
     */
    suspend fun enrollTag() {
        val config = requireNotNull(settings.config.value) { "Pair the reader first" }
        val session = requireNotNull(_operator.value) { "Operator sign-in required" }
        val asset = requireNotNull(_enrollmentAsset.value) { "Find the asset first" }
        val epc = checkNotNull(ObservationQueue.normalizeEpc(_enrollmentEpc.value)) { "Scan or enter a valid EPC" }
        api.assignTag(config.baseUrl, session.token, asset.id, epc)
        _enrollmentEpc.value = ""
        _enrollmentAsset.value = null
    }

    /**
     * A failed server logout is ignored; the local session is cleared either way.
     */
    suspend fun logoutOperator() {
        val config = settings.config.value
        val session = _operator.value
        if (config != null && session != null) runCatching { api.logout(config.baseUrl, session.token) }
        clearOperatorSession()
    }

    /**
     * The queue check runs first, so a refused unpair leaves the pairing, the session and the
     * counters unchanged.
     */
    suspend fun unpair(discardQueuedReads: Boolean) {
        if (discardQueuedReads) queue.clear() else require(queue.count() == 0) { "Queued observations must be uploaded first" }
        logoutOperator()
        settings.clearProvisioning()
        _self.value = null
        _stats.value = ScanStats()
        _recent.value = emptyList()
        // Reset under the lock so that a record call running at the same moment cannot mix old
        // counters into the new state.
        synchronized(scanStateLock) {
            recentIndex.clear()
            unique.clear()
            totalReads = 0
            invalidReads = 0
            uploadedReads = 0
            lastUiPublishAt = 0L
        }
    }

    private fun clearOperatorSession() {
        settings.clearOperatorSession()
        _operator.value = null
        _jobs.value = emptyList()
        _jobsLastSynchronizedAt.value = null
        _jobAccess.value = JobAccessState.Unknown
        _mfaChallenge.value = null
    }

    /**
     * Heartbeat body: firmware version from the reader state plus health entries for queue depth,
     * backend and battery.
     */
    private fun heartbeatPayload() = Heartbeat(reader.state.value.firmwareVersion,
        health = mapOf(
            "appVersion" to "0.2.0-debug",
            "queueDepth" to queue.count().toString(),
            "readerBackend" to reader.state.value.backend,
            "sdkPackaged" to "false"
        ) + batteryStatus())

    /**
     * Reads the sticky battery broadcast by registering a null receiver. Any exception, or no
     * sticky intent, gives an empty map.
     */
    private fun batteryStatus(): Map<String, String> = runCatching {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return@runCatching emptyMap()
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Counts as charging if the status says charging or any power source is plugged in.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        buildMap {
            // Percent is computed with integers: level 45 on scale 50 gives 4500 / 50 = 90; it is
            // omitted when either extra is missing.
            if (level >= 0 && scale > 0) put("batteryPercent", (level * 100 / scale).toString())
            put("charging", charging.toString())
        }
    }.getOrDefault(emptyMap())

    /**
     * 401 and 403 become CredentialError, anything else becomes Offline; either way, scans still
     * waiting for classification are shown as saved offline.
     */
    private fun setFailure(failure: Throwable) {
        _sync.value = if (failure is ApiException && (failure.status == 401 || failure.status == 403)) {
            SyncState.CredentialError(failure.message)
        } else {
            SyncState.Offline(failure.message ?: "SoundTrack is unreachable; reads remain queued")
        }
        markPendingScansOffline()
    }
    /**
     * Runs the checks in a fixed order and updates each row as it goes. When unpaired, every row
     * is marked Failed and no check runs.
     */
    suspend fun runCommissioning() {
        _commissioning.value = defaultCommissioningChecks()
        val config = settings.config.value
        val token = settings.deviceToken()
        if (config == null || token == null) {
            _commissioning.value = _commissioning.value.map { it.copy(status = CommissioningStatus.Failed, detail = "Pair the handheld before commissioning") }
            return
        }
        commissioningCheck("gateway") {
            api.gatewayHealth(config.baseUrl); "Gateway health endpoint responded"
        }
        commissioningCheck("credential") {
            val self = api.readerSelf(config.baseUrl, token)
            require(self.id == config.readerId && self.warehouseId == config.warehouseId) {
                "Credential identity does not match this device"
            }
            "Reader credential matches ${self.id}"
        }
        val session = operator.value
        updateCommissioning("operator", if (session == null) CommissioningStatus.ActionRequired else CommissioningStatus.Passed,
            if (session == null) "Sign in on the Job tab, then run again" else "Signed in as ${session.principal.name}")
        val requiredPermissions = listOf("jobs:read", "warehouse_ops:write")
        // Each permission is split into resource and action at the colon; with no session, both
        // permissions count as missing.
        val missing = requiredPermissions.filter { permission ->
            val parts = permission.split(':')
            session?.principal?.can(parts[0], parts[1]) != true
        }
        updateCommissioning("permissions", if (missing.isEmpty()) CommissioningStatus.Passed else CommissioningStatus.ActionRequired,
            if (missing.isEmpty()) "Job read and reader assignment permissions available" else "Missing ${missing.joinToString()}")
        updateCommissioning("sdk", CommissioningStatus.Failed,
            "This build is using the simulator; install a field APK")
        // An open failure is ignored here; the region row then shows whatever the reader state
        // reports.
        runCatching { reader.open() }
        val state = reader.state.value
        val regionStatus = when (state.regionConfigured) {
            true -> CommissioningStatus.Passed
            false -> CommissioningStatus.Failed
            null -> CommissioningStatus.ActionRequired
        }
        val regionDetail = when (state.regionConfigured) {
            true -> "Configured region: ${state.regionName ?: "reported by reader"}"
            false -> "RF region is not configured; an authorized administrator must set the approved local region"
            null -> "The SDK did not report a region; verify in Zebra 123RFID Mobile before field use"
        }
        updateCommissioning("region", regionStatus, regionDetail)
        // This row only moves on when testPhysicalTrigger is run.
        updateCommissioning("trigger", CommissioningStatus.ActionRequired,
            "Tap Test trigger, then press and release the physical RFD trigger")
        commissioningCheck("upload") {
            // A fresh random ID proves that the acknowledgement belongs to this request and not to
            // an earlier one.
            val checkId = UUID.randomUUID().toString()
            val response = api.diagnosticUpload(config.baseUrl, token, checkId)
            require(response.accepted && response.checkId == checkId) { "Gateway did not acknowledge the diagnostic" }
            "Diagnostic upload acknowledged at ${response.serverTime}"
        }
    }

    suspend fun testPhysicalTrigger() {
        updateCommissioning("trigger", CommissioningStatus.Running, "Waiting up to 12 seconds for the physical trigger")
        // A timeout after 12 seconds throws, which runCatching turns into the Failed row.
        runCatching { withTimeout(12_000) { reader.triggerEvents.first() } }
            .onSuccess {
                updateCommissioning("trigger", CommissioningStatus.Passed, "Physical trigger event received from the Zebra SDK")
            }
            .onFailure {
                updateCommissioning("trigger", CommissioningStatus.Failed, "No physical trigger event received; check key mapping, sled seating, and SDK")
            }
    }

    suspend fun checkForUpdate() {
        // This build has an empty update manifest URL.
        val url = ""
        if (url.isBlank()) {
            _update.value = UpdateState.NotConfigured("No controlled update channel is configured for this build")
            return
        }
        _update.value = UpdateState.Checking
        runCatching {
            val release = api.latestRelease(url)
            require(release.apkUrl.startsWith("https://")) { "APK download must use HTTPS" }
            // A valid checksum is exactly 64 hex characters, the length of a SHA-256 digest in
            // hex.
            require(release.sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "Release checksum is invalid" }
            if (release.versionCode > 3) UpdateState.Available(release) else UpdateState.Current
        }.onSuccess { _update.value = it }.onFailure { _update.value = UpdateState.Failed(it.message ?: "Update check failed") }
    }

    /**
     * Local guess made before the gateway answers. With an active job J1: an EPC in J1's manifest
     * is CorrectJob, an EPC only in J2's is WrongJob. With no active job, any manifest match is
     * Recognized. With no match, the result is OfflineQueued while offline and Pending otherwise.
     */
    private fun classifyFromCache(epc: String): ScanOutcome {
        val active = _self.value?.activeJob?.id
        val matchingJobs = _jobs.value.filter { job -> job.manifest.any { it.epc.equals(epc, true) } }
        return when {
            active != null && matchingJobs.any { it.id == active } -> ScanOutcome.CorrectJob
            active != null && matchingJobs.isNotEmpty() -> ScanOutcome.WrongJob
            active == null && matchingJobs.isNotEmpty() -> ScanOutcome.Recognized
            _sync.value is SyncState.Offline -> ScanOutcome.OfflineQueued
            else -> ScanOutcome.Pending
        }
    }

    /**
     * Called with null to re-check leftovers. The compare-and-set lets only one coroutine run at a
     * time; others just add their EPC to the pending set.
     */
    private fun scheduleClassification(newEpc: String? = null) {
        if (newEpc != null) synchronized(classificationPending) { classificationPending += newEpc }
        if (synchronized(classificationPending) { classificationPending.isEmpty() }) return
        if (!classificationDebounceActive.compareAndSet(false, true)) return
        // Collects EPCs for a short window and classifies them in batches of up to 100.
        scope.launch {
            try {
                delay(CLASSIFICATION_DEBOUNCE_MS)
                val batch = synchronized(classificationPending) {
                    // With 250 pending EPCs this sends 100, then reschedules for the next 100,
                    // then 50, each after its own 250 ms wait.
                    classificationPending.take(100).also { classificationPending.removeAll(it.toSet()) }
                }
                val config = settings.config.value ?: return@launch
                val token = settings.deviceToken() ?: return@launch
                runCatching { api.classify(config.baseUrl, token, batch) }
                    .onSuccess { response ->
                        synchronized(scanStateLock) {
                            response.items.forEach { result ->
                                val current = recentIndex[result.epc] ?: return@forEach
                                recentIndex[result.epc] = current.copy(
                                    outcome = result.classification.toScanOutcome(),
                                    assetCode = result.assetCode,
                                    assetName = result.assetName,
                                    detail = result.message
                                )
                            }
                        }
                        publishScanSnapshot(force = true)
                    }
                    .onFailure { markPendingScansOffline() }
            } finally {
                classificationDebounceActive.set(false)
                // The flag is cleared before rescheduling, so EPCs added while the call was in
                // flight get their own batch.
                if (synchronized(classificationPending) { classificationPending.isNotEmpty() }) scheduleClassification()
            }
        }
    }

    /**
     * Only Pending tags change; tags that already have a gateway or cache classification keep it.
     */
    private fun markPendingScansOffline() {
        synchronized(scanStateLock) {
            recentIndex.replaceAll { _, tag ->
                if (tag.outcome == ScanOutcome.Pending)
                    tag.copy(outcome = ScanOutcome.OfflineQueued, detail = scanOutcomeDetail(ScanOutcome.OfflineQueued))
                else tag
            }
        }
        publishScanSnapshot(force = true)
    }

    /**
     * Wraps one check: shows Running, then Passed with the returned text or Failed with the
     * exception message.
     */
    private suspend fun commissioningCheck(id: String, check: suspend () -> String) {
        updateCommissioning(id, CommissioningStatus.Running, "Testing…")
        runCatching { check() }
            .onSuccess { updateCommissioning(id, CommissioningStatus.Passed, it) }
            .onFailure { updateCommissioning(id, CommissioningStatus.Failed, it.message ?: "Test failed") }
    }

    private fun updateCommissioning(id: String, status: CommissioningStatus, detail: String) {
        _commissioning.value = _commissioning.value.map { if (it.id == id) it.copy(status = status, detail = detail) else it }
    }

    /**
     * KEEP leaves any already enqueued upload work in place instead of replacing it; the work
     * waits for a network connection and backs off exponentially from 10 seconds.
     */
    private fun scheduleUpload() {
        val request = OneTimeWorkRequestBuilder<RfidUploadWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(UPLOAD_WORK, ExistingWorkPolicy.KEEP, request)
    }

    /**
     * At most one upload request is made per 500 ms window, however many reads arrive during it.
     */
    private fun scheduleUploadDebounced() {
        if (!uploadDebounceActive.compareAndSet(false, true)) return
        scope.launch {
            try {
                delay(UPLOAD_DEBOUNCE_MS)
                scheduleUpload()
            } finally {
                uploadDebounceActive.set(false)
            }
        }
    }

    /**
     * Without force, a publish within 100 ms of the previous one is skipped: publishes at 1000 ms,
     * skips at 1050 ms, publishes again at 1100 ms. The skipped data shows up with the next
     * publish.
     */
    private fun publishScanSnapshot(force: Boolean = false) {
        synchronized(scanStateLock) {
            val now = System.currentTimeMillis()
            if (!force && now - lastUiPublishAt < UI_PUBLISH_INTERVAL_MS) return
            lastUiPublishAt = now
            // Newest reads come first in the list.
            _recent.value = recentIndex.values.sortedByDescending { it.seenAt }
            _stats.value = ScanStats(totalReads, unique.size, queue.count(), uploadedReads, invalidReads)
        }
    }

    companion object {
        /**
         * Unique work name that keeps at most one upload request enqueued.
         */
        const val UPLOAD_WORK = "soundtrack-rfid-upload"
        private const val UI_PUBLISH_INTERVAL_MS = 100L
        private const val UPLOAD_DEBOUNCE_MS = 500L
        private const val CLASSIFICATION_DEBOUNCE_MS = 250L
        /**
         * Job statuses that loadJobs keeps; jobs in any other status are dropped.
         */
        private val activeJobStatuses = setOf("preparing", "checking_in")
        /**
         * Every check starts as Pending; updateCommissioning finds rows by these IDs.
         */
        private fun defaultCommissioningChecks() = listOf(
            CommissioningCheck("gateway", "SoundTrack gateway", CommissioningStatus.Pending, "Not tested"),
            CommissioningCheck("credential", "Reader credential", CommissioningStatus.Pending, "Not tested"),
            CommissioningCheck("operator", "Operator account", CommissioningStatus.Pending, "Not tested"),
            CommissioningCheck("permissions", "Operator permissions", CommissioningStatus.Pending, "Not tested"),
            CommissioningCheck("sdk", "Zebra RFID SDK", CommissioningStatus.Pending, "Not tested"),
            CommissioningCheck("region", "Approved RF region", CommissioningStatus.Pending, "Not tested"),
            CommissioningCheck("trigger", "Physical trigger", CommissioningStatus.Pending, "Not tested"),
            CommissioningCheck("upload", "Diagnostic upload", CommissioningStatus.Pending, "Not tested")
        )

        /**
         * Maps the gateway's classification strings; any unrecognized value falls back to Pending.
         */
        private fun String.toScanOutcome(): ScanOutcome = when (this) {
            "correct_job" -> ScanOutcome.CorrectJob
            "wrong_job" -> ScanOutcome.WrongJob
            "recognized" -> ScanOutcome.Recognized
            "unknown" -> ScanOutcome.Unknown
            else -> ScanOutcome.Pending
        }

        /**
         * Text shown under each recent tag; record and markPendingScansOffline use it, while
         * gateway results bring their own message.
         */
        private fun scanOutcomeDetail(outcome: ScanOutcome): String = when (outcome) {
            ScanOutcome.Pending -> "Waiting for gateway classification"
            ScanOutcome.Recognized -> "Known asset; no job workflow is active"
            ScanOutcome.CorrectJob -> "Expected for the active job"
            ScanOutcome.WrongJob -> "Known asset, but not expected for this job"
            ScanOutcome.Unknown -> "EPC is not enrolled to a SoundTrack asset"
            ScanOutcome.Duplicate -> "Already recorded in the five-second deduplication window"
            ScanOutcome.OfflineQueued -> "Saved on this handheld and waiting for network"
        }
    }
}
