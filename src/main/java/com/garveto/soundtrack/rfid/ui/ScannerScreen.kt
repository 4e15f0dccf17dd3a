/*
 * The main scan view: reader connection and sync status, running counts, the reader's mode and
 * active job, a hold-to-scan pad, and recent tags with their outcomes. The pad drives inventory
 * through triggerDown and triggerUp on the view model. Its colour and text follow whether the
 * reader reports Scanning, so the pad changes only once the reader state changes.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.garveto.soundtrack.rfid.data.ScanOutcome
import com.garveto.soundtrack.rfid.data.SyncState
import com.garveto.soundtrack.rfid.hardware.ReaderConnection
import com.garveto.soundtrack.rfid.model.OperationalMode

@Composable
fun ScannerScreen(state: ScannerUiState, viewModel: ScanViewModel, modifier: Modifier = Modifier) {
    val scanning = state.reader.connection == ReaderConnection.Scanning
    ScreenColumn(modifier) {
        Text(state.readerConnection, style = MaterialTheme.typography.headlineSmall, color = if (state.readerAttention) Warning else Good)
        state.reader.message?.let { Text(it, color = Warning) }
        // Online and Syncing print muted; Idle, Offline and CredentialError print as warnings.
        Text(
            when (val sync = state.sync) {
                SyncState.Idle -> "Not synchronized yet"
                SyncState.Syncing -> "Uploading queued reads…"
                is SyncState.Online -> sync.message
                is SyncState.Offline -> sync.message
                is SyncState.CredentialError -> sync.message
            },
            color = if (state.sync is SyncState.Online || state.sync == SyncState.Syncing) Muted else Warning,
        )
        val stats = state.stats
        Text("Reads ${stats.totalReads} · Unique ${stats.uniqueTags} · Queued ${stats.queued} · Uploaded ${stats.uploaded} · Invalid ${stats.invalid}")
        // The mode and active-job lines appear only once readerSelf is known.
        state.readerSelf?.let { self ->
            InfoLine("Mode", OperationalMode.fromWire(self.operationalMode).label)
            InfoLine("Active job", self.activeJob?.let { "${it.jobNumber} · ${it.title}" } ?: "None")
        }
        // Held like the physical trigger: inventory runs from press to release.
        Box(
            Modifier.fillMaxWidth().height(96.dp)
                .background(if (scanning) TrackRedDark else TrackRed, RoundedCornerShape(16.dp))
                .pointerInput(viewModel) {
                    // tryAwaitRelease suspends until the finger lifts or the press is cancelled,
                    // for example by dragging off the pad, so triggerUp follows the press in both
                    // cases. The pointerInput key restarts this handler if the view model changes.
                    detectTapGestures(onPress = {
                        viewModel.triggerDown()
                        tryAwaitRelease()
                        viewModel.triggerUp()
                    })
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (scanning) "Scanning… release to stop" else "Hold to scan", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        TrackButton(onClick = viewModel::syncNow, Modifier.fillMaxWidth(), secondary = true) { Text("Sync now") }
        Text("Recent tags", style = MaterialTheme.typography.titleMedium)
        if (state.recent.isEmpty()) Text("No tags read yet", color = Muted)
        // Each recent tag is a card titled by its EPC. The asset line appears when either the code
        // or the name is known, and it joins only the non-null ones.
        state.recent.forEach { tag ->
            Section(tag.epc) {
                Text("RSSI ${tag.rssi} dBm · read ${tag.count}×", color = Muted)
                Text(tag.outcome.label, color = outcomeColor(tag.outcome))
                if (tag.assetCode != null || tag.assetName != null) Text(listOfNotNull(tag.assetCode, tag.assetName).joinToString(" · "))
                tag.detail?.let { Text(it, color = Muted) }
            }
        }
    }
}

/**
 * Matched reads show Good, wrong-job and unknown tags red, and pending, duplicate or
 * offline-queued reads Warning; the when must cover every outcome.
 */
private fun outcomeColor(outcome: ScanOutcome): Color = when (outcome) {
    ScanOutcome.CorrectJob, ScanOutcome.Recognized -> Good
    ScanOutcome.WrongJob, ScanOutcome.Unknown -> TrackRed
    ScanOutcome.Pending, ScanOutcome.Duplicate, ScanOutcome.OfflineQueued -> Warning
}
