/*
 * Holds the scanner screen's whole state as one immutable value: destination, provisioning config,
 * reader hardware status, scan stats and recent tags, sync and update progress, operator session
 * and MFA challenge, job access, enrollment input, notices and queued observations. As a data
 * class, a new state comes from copy() with changed fields, and equality compares field by field.
 */
package com.garveto.soundtrack.rfid.ui

import com.garveto.soundtrack.rfid.data.CommissioningCheck
import com.garveto.soundtrack.rfid.data.JobAccessState
import com.garveto.soundtrack.rfid.data.ProvisioningConfig
import com.garveto.soundtrack.rfid.data.RecentTag
import com.garveto.soundtrack.rfid.data.ScanStats
import com.garveto.soundtrack.rfid.data.SyncState
import com.garveto.soundtrack.rfid.data.UpdateState
import com.garveto.soundtrack.rfid.hardware.ReaderConnection
import com.garveto.soundtrack.rfid.hardware.ReaderState
import com.garveto.soundtrack.rfid.model.Asset
import com.garveto.soundtrack.rfid.model.Job
import com.garveto.soundtrack.rfid.model.ReaderSelf
import com.garveto.soundtrack.rfid.model.Session

/**
 * Every field has a default, so ScannerUiState() is a complete starting state: Scan destination,
 * no config or operator, idle sync and update, unknown job access, audio on, the Closed connection
 * label and zero queued observations. The connection is kept as a label string rather than a
 * ReaderConnection value, and severity stays Info even when no notice is set.
 */
data class ScannerUiState(
    val destination: Destination = Destination.Scan,
    val config: ProvisioningConfig? = null,
    val reader: ReaderState = ReaderState(),
    val stats: ScanStats = ScanStats(),
    val recent: List<RecentTag> = emptyList(),
    val sync: SyncState = SyncState.Idle,
    val readerSelf: ReaderSelf? = null,
    val operator: Session? = null,
    val jobs: List<Job> = emptyList(),
    val jobAccess: JobAccessState = JobAccessState.Unknown,
    val jobsLastSynchronizedAt: String? = null,
    val enrollmentAsset: Asset? = null,
    val enrollmentEpc: String = "",
    val mfaChallenge: String? = null,
    val operatorAuthError: String? = null,
    val loading: Boolean = false,
    val notice: String? = null,
    val noticeDetail: String? = null,
    val noticeSeverity: NoticeSeverity = NoticeSeverity.Info,
    val error: String? = null,
    val audioEnabled: Boolean = true,
    val commissioning: List<CommissioningCheck> = emptyList(),
    val update: UpdateState = UpdateState.Idle,
    val readerConnection: String = ReaderConnection.Closed.label,
    val readerAttention: Boolean = false,
    val readerServiceId: String? = null,
    val readerLabel: String? = null,
    val readerFirmware: String? = null,
    val readerDegraded: Boolean = false,
    val rfidRegion: String? = null,
    val rfidRegionSource: String? = null,
    val queuedObservations: Int = 0,
    val flushing: Boolean = false,
    val lastPhysicalTriggerAt: Long? = null,
)
