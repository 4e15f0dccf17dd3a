/*
 * Shows reader, pairing, sound, commissioning and update status from ScannerUiState, and sends
 * each button to the view model action it names. Nothing is held locally; every value comes from
 * the state passed in, and a missing value prints as InfoLine's dash.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garveto.soundtrack.rfid.data.CommissioningStatus
import com.garveto.soundtrack.rfid.data.UpdateState
import java.time.Instant

@Composable
fun DeviceScreen(state: ScannerUiState, viewModel: ScanViewModel, modifier: Modifier = Modifier) {
    ScreenColumn(modifier) {
        Text("Device", style = MaterialTheme.typography.headlineSmall)
        Section("Reader") {
            InfoLine("Reader ID", state.readerServiceId)
            InfoLine("Label", state.readerLabel)
            // Firmware from readerFirmware wins; the reader's own firmwareVersion is used only
            // when that is null.
            InfoLine("Firmware", state.readerFirmware ?: state.reader.firmwareVersion)
            // readerDegraded overrides the reported status text and colours it Warning. Otherwise
            // readerSelf's status shows in Good, or a dash if readerSelf is null.
            InfoLine("Status", if (state.readerDegraded) "Degraded" else state.readerSelf?.status, if (state.readerDegraded) Warning else Good)
            InfoLine("Connection", state.readerConnection, if (state.readerAttention) Warning else Good)
            InfoLine("RF region", state.rfidRegion ?: "Not reported")
            InfoLine("Region source", state.rfidRegionSource)
            InfoLine("Backend", state.reader.backend)
            state.reader.message?.let { Text(it, color = Warning) }
            // Epoch milliseconds print as an ISO-8601 UTC instant, so 0 shows as
            // 1970-01-01T00:00:00Z; null reads as Never.
            InfoLine("Last physical trigger", state.lastPhysicalTriggerAt?.let { Instant.ofEpochMilli(it).toString() } ?: "Never")
            TrackButton(onClick = viewModel::retryReaderConnection, secondary = true) { Text("Retry reader") }
        }
        Section("Pairing") {
            // Before pairing, config is null and all four lines show a dash.
            InfoLine("Gateway", state.config?.baseUrl)
            InfoLine("Reader", state.config?.readerId)
            InfoLine("Warehouse", state.config?.warehouseId)
            InfoLine("Zone", state.config?.zone)
        }
        Section("Sound") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Sound feedback", Modifier.weight(1f))
                Switch(state.audioEnabled, onCheckedChange = viewModel::setAudioEnabled)
            }
        }
        Section("Commissioning") {
            state.commissioning.forEach { check ->
                Text("${check.label}: ${check.status}", color = when (check.status) {
                    CommissioningStatus.Passed -> Good
                    CommissioningStatus.Failed -> TrackRed
                    CommissioningStatus.ActionRequired -> Warning
                    CommissioningStatus.Pending, CommissioningStatus.Running -> Muted
                })
                Text(check.detail, color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            TrackButton(onClick = viewModel::runCommissioning) { Text("Run checks") }
            TrackButton(onClick = viewModel::testPhysicalTrigger, secondary = true) { Text("Test trigger") }
        }
        Section("Update") {
            // Failed and NotConfigured show the message they carry; Available shows the release's
            // versionName.
            Text(when (val update = state.update) {
                UpdateState.Idle -> "Not checked"
                UpdateState.Checking -> "Checking…"
                UpdateState.Current -> "This build is current"
                is UpdateState.Available -> "Version ${update.release.versionName} is available"
                is UpdateState.Failed -> update.message
                is UpdateState.NotConfigured -> update.message
            }, color = Muted)
            TrackButton(onClick = viewModel::checkForUpdate, secondary = true) { Text("Check for update") }
        }
        Section("Unpair") {
            // false keeps queued reads, and the view model then refuses to unpair while any are
            // queued; true discards them and unpairs.
            TrackButton(onClick = { viewModel.unpair(false) }, secondary = true) { Text("Unpair") }
            TrackButton(onClick = { viewModel.unpair(true) }) { Text("Unpair and discard queued reads") }
        }
    }
}
