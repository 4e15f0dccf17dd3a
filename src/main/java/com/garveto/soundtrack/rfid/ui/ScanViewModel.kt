/*
 * Gathers many repository flows into one ScannerUiState in _state and turns UI actions (pairing,
 * trigger press and release, sign-in, enrollment, unpairing) into repository calls. Most actions
 * go through launchAction, which sets the loading, notice and error fields and plays success or
 * error sounds. At construction it starts the collectors and plays the welcome sound. It runs
 * startup work only if a config already exists, and it starts a loop that flushes, sends a
 * heartbeat and refreshes reader info every 15 seconds while paired. onCleared stops scanning and
 * closes the reader before the ViewModel goes away.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garveto.soundtrack.rfid.data.FlushResult
import com.garveto.soundtrack.rfid.data.ScanRepository
import com.garveto.soundtrack.rfid.data.SyncState
import com.garveto.soundtrack.rfid.feedback.AudioFeedback
import com.garveto.soundtrack.rfid.hardware.ReaderConnection
import com.garveto.soundtrack.rfid.model.OperationalMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

class ScanViewModel(
    internal val repository: ScanRepository,
    private val audioFeedback: AudioFeedback,
) : ViewModel() {
    /**
     * The config is read synchronously here so the first emitted state already shows whether the
     * device is paired; the config collector overwrites it later.
     */
    internal val _state = MutableStateFlow(ScannerUiState(config = repository.settings.config.value))
    val state: StateFlow<ScannerUiState> = _state.asStateFlow()
    /**
     * Set by triggerDown and cleared by triggerUp, so repeated down events do not start inventory
     * twice.
     */
    private var triggerHeld = false

    init {
        observe()
        audioFeedback.welcome()
        // Startup work runs only when already paired; otherwise it waits until pair opens the
        // reader.
        if (repository.settings.config.value != null) initialize()
        // The config is checked on every tick, so an unpaired device skips the work but the loop
        // keeps running. These calls do not go through launchAction, so they never touch the
        // loading or notice fields.
        viewModelScope.launch {
            while (true) {
                delay(15_000)
                if (repository.settings.config.value != null) {
                    repository.flushOnce()
                    repository.heartbeat()
                    repository.refreshReaderSelf()
                }
            }
        }
    }

    /**
     * Each flow gets its own coroutine. update does an atomic read-modify-write, so concurrent
     * collectors each change only their own field and do not lose each other's writes.
     */
    private fun observe() {
        viewModelScope.launch { repository.settings.config.collect { config -> _state.update { it.copy(config = config) } } }
        viewModelScope.launch { repository.readerState.collect { readerState -> _state.update { it.copy(reader = readerState) } } }
        viewModelScope.launch { repository.stats.collect { stats -> _state.update { it.copy(stats = stats) } } }
        viewModelScope.launch { repository.recent.collect { reads -> _state.update { it.copy(recent = reads) } } }
        viewModelScope.launch { repository.sync.collect { sync -> _state.update { it.copy(sync = sync) } } }
        viewModelScope.launch { repository.self.collect { self -> _state.update { it.copy(readerSelf = self) } } }
        viewModelScope.launch { repository.operator.collect { operator -> _state.update { it.copy(operator = operator) } } }
        viewModelScope.launch { repository.jobs.collect { jobs -> _state.update { it.copy(jobs = jobs) } } }
        viewModelScope.launch { repository.jobAccess.collect { access -> _state.update { it.copy(jobAccess = access) } } }
        viewModelScope.launch { repository.jobsLastSynchronizedAt.collect { at -> _state.update { it.copy(jobsLastSynchronizedAt = at) } } }
        viewModelScope.launch { repository.enrollmentAsset.collect { asset -> _state.update { it.copy(enrollmentAsset = asset) } } }
        viewModelScope.launch { repository.enrollmentEpc.collect { epc -> _state.update { it.copy(enrollmentEpc = epc) } } }
        viewModelScope.launch { repository.mfaChallenge.collect { challenge -> _state.update { it.copy(mfaChallenge = challenge) } } }
        viewModelScope.launch { repository.commissioning.collect { commissioning -> _state.update { it.copy(commissioning = commissioning) } } }
        viewModelScope.launch { repository.update.collect { update -> _state.update { it.copy(update = update) } } }
        viewModelScope.launch { repository.lastPhysicalTriggerAt.collect { at -> _state.update { it.copy(lastPhysicalTriggerAt = at) } } }
        viewModelScope.launch { audioFeedback.enabled.collect { enabled -> _state.update { it.copy(audioEnabled = enabled) } } }
        viewModelScope.launch {
            // combine emits only after all three flows have emitted once, then again on any
            // change. Audio treats Ready or Scanning as connected and only SyncState.Online as
            // online.
            combine(repository.readerState, repository.self, repository.sync) { readerState, self, sync ->
                Triple(readerState, self, sync)
            }.collect { (readerState, self, sync) ->
                audioFeedback.updateConnection(
                    readerState.connection == ReaderConnection.Ready || readerState.connection == ReaderConnection.Scanning,
                    sync is SyncState.Online,
                )
                _state.update {
                    it.copy(
                        readerConnection = readerState.connection.label,
                        readerAttention = readerState.connection.requiresAttention,
                        readerServiceId = self?.id ?: it.readerServiceId,
                        readerLabel = self?.label ?: it.readerLabel,
                        readerFirmware = self?.firmwareVersion ?: it.readerFirmware,
                        readerDegraded = self?.status == "degraded" || self?.status == "attention",
                        rfidRegion = readerState.regionName,
                        rfidRegionSource = readerState.backend,
                        queuedObservations = it.stats.queued,
                        flushing = sync == SyncState.Syncing,
                    )
                }
            }
        }
    }

    /**
     * Opening the reader comes before heartbeat and flush. If any step throws, the remaining steps
     * are skipped and launchAction shows the error. Jobs load only when an operator is signed in.
     */
    private fun initialize() {
        launchAction(showBusy = false) {
            repository.openReader()
            repository.heartbeat()
            repository.refreshReaderSelf()
            repository.flushOnce()
            if (repository.operator.value != null) repository.loadJobs()
        }
    }

    fun navigate(destination: Destination) {
        // Navigating always clears any pending notice.
        _state.update { it.copy(destination = destination, notice = null, noticeDetail = null) }
        if (destination == Destination.Assignment && repository.operator.value != null) launchAction(showBusy = false) { repository.loadJobs() }
    }

    /**
     * Unlike the paired startup path, this only provisions and opens the reader; flushing and
     * heartbeats are left to the 15-second loop.
     */
    fun pair(baseUrl: String, readerId: String, warehouseId: String, zone: String, token: String) =
        launchAction(success = "Zebra handheld paired with SoundTrack") {
            repository.provision(baseUrl, readerId, warehouseId, zone, token)
            repository.openReader()
        }

    fun triggerDown() {
        // Ignored while already held, unpaired, or while the reader is Locked.
        if (triggerHeld || _state.value.config == null || _state.value.reader.connection == ReaderConnection.Locked) return
        triggerHeld = true
        launchAction(showBusy = false) {
            repository.startInventory()
            audioFeedback.inventoryStarted()
        }
    }

    fun triggerUp() {
        // This also proceeds when the reader reports Scanning without a recorded press, so a stop
        // can be sent even if the matching down event was missed.
        if (!triggerHeld && _state.value.reader.connection != ReaderConnection.Scanning) return
        triggerHeld = false
        launchAction(showBusy = false) {
            repository.stopInventory()
            audioFeedback.inventoryStopped()
            // Flushing right after stopping sends the reads from this trigger pull without waiting
            // for the loop.
            repository.flushOnce()
        }
    }

    fun syncNow() = launchAction(success = "Queued observations sent") {
        // Flushes repeatedly until a result other than Sent comes back, so the whole queue drains
        // in batches; an exception ends the loop and shows an error.
        do {
            val result = repository.flushOnce()
        } while (result == FlushResult.Sent)
        repository.heartbeat()
        repository.refreshReaderSelf()
    }

    fun retryReaderConnection() = launchAction(showBusy = false) { repository.openReader() }

    fun signIn(email: String, password: String) {
        _state.update { it.copy(operatorAuthError = null) }
        // A custom onError sends the failure to operatorAuthError instead of the generic notice,
        // with no error sound; a null message falls back to the fixed text.
        launchAction(onError = { error ->
            val message = error.message ?: "Operator sign-in failed"
            _state.update { it.copy(operatorAuthError = message) }
        }) {
            val response = repository.login(email, password)
            _state.update { it.copy(notice = if (response.mfaRequired) "Enter your authenticator code" else "Signed in") }
        }
    }

    fun completeMfa(code: String) {
        _state.update { it.copy(operatorAuthError = null) }
        launchAction(
            success = "Signed in",
            onError = { error ->
                val message = error.message ?: "Authenticator verification failed"
                _state.update { it.copy(operatorAuthError = message) }
            },
        ) {
            repository.completeMfa(code)
        }
    }

    fun assign(mode: OperationalMode, jobId: String?) = launchAction(success = "Reader workflow updated") {
        repository.assign(mode, jobId)
    }

    fun useLatestEpcForEnrollment() {
        // Takes the first entry of the recent reads; if the list is empty, the EPC is set to an
        // empty string.
        repository.setEnrollmentEpc(_state.value.recent.firstOrNull()?.epc.orEmpty())
    }

    fun setEnrollmentEpc(value: String) = repository.setEnrollmentEpc(value)

    fun resolveEnrollmentAsset(reference: String) = launchAction(success = "Asset selected") {
        repository.resolveEnrollmentAsset(reference)
    }

    fun enrollTag() = launchAction(success = "RFID tag assigned to asset") {
        // These checks run inside launchAction, so a missing operator or a missing tags/write
        // permission shows up as an error notice before the repository is called.
        val operator = repository.operator.value ?: throw IllegalArgumentException("Operator sign-in required")
        require(operator.principal.can("tags", "write")) { "Your role cannot assign RFID tags" }
        repository.enrollTag()
    }

    fun logoutOperator() = launchAction(success = "Operator signed out") { repository.logoutOperator() }

    fun setAudioEnabled(enabled: Boolean) = audioFeedback.setEnabled(enabled)

    fun runCommissioning() = launchAction(showBusy = false) { repository.runCommissioning() }

    fun testPhysicalTrigger() = launchAction(showBusy = false) { repository.testPhysicalTrigger() }

    fun checkForUpdate() = launchAction(showBusy = false) { repository.checkForUpdate() }

    fun unpair(discardQueuedReads: Boolean) = launchAction(success = "Reader removed from this app") {
        // Inventory stops before unpairing, and the screen returns to Scan only if both steps
        // succeed.
        repository.stopInventory()
        repository.unpair(discardQueuedReads)
        _state.update { it.copy(destination = Destination.Scan) }
    }

    fun clearNotice() = _state.update { it.copy(notice = null, noticeDetail = null) }

    fun clearOperatorAuthError() = _state.update { it.copy(operatorAuthError = null) }

    /**
     * showBusy decides whether a spinner shows and notices are cleared first. success is the
     * notice shown when block completes. onError replaces the default error handling.
     */
    private fun launchAction(
        showBusy: Boolean = true,
        success: String? = null,
        onError: ((Throwable) -> Unit)? = null,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            if (showBusy) _state.update { it.copy(loading = true, error = null, notice = null, noticeDetail = null, noticeSeverity = NoticeSeverity.Info) }
            try {
                block()
                // When showBusy is true or success is set, the notice is replaced with success,
                // which may be null, with Success severity. Quiet actions only clear a loading
                // flag left by another action.
                if (showBusy || success != null) _state.update { it.copy(loading = false, error = null, notice = success, noticeDetail = null, noticeSeverity = NoticeSeverity.Success) }
                else if (_state.value.loading) _state.update { it.copy(loading = false) }
                if (success != null) audioFeedback.success()
            } catch (error: Throwable) {
                if (onError != null) {
                    // With a custom handler, loading and error are cleared but the notice stays,
                    // and no error sound plays.
                    _state.update { it.copy(loading = false, error = null) }
                    onError(error)
                } else {
                    // presentation() splits the throwable into a title, used as both error and
                    // notice, and a detail line.
                    val presentation = error.presentation()
                    _state.update { it.copy(loading = false, error = presentation.title, notice = presentation.title, noticeDetail = presentation.detail, noticeSeverity = NoticeSeverity.Error) }
                    audioFeedback.error()
                }
            }
        }
    }

    override fun onCleared() {
        // ViewModel cleanup has no suspending lifecycle hook, so block briefly here.
        runBlocking(Dispatchers.IO) {
            // If the reader or network hangs, stopping gives up after two seconds; unfinished
            // steps are skipped without an error, and the reader is closed either way.
            runCatching {
                withTimeoutOrNull(2_000) {
                    repository.stopInventory()
                    repository.heartbeat()
                }
            }
            repository.close()
        }
        super.onCleared()
    }

    class Factory(
        private val repository: ScanRepository,
        private val audioFeedback: AudioFeedback,
    ) : ViewModelProvider.Factory {
        /**
         * Every request builds a ScanViewModel whatever modelClass asks for, so the cast holds
         * only when a ScanViewModel is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ScanViewModel(repository, audioFeedback) as T
    }
}
