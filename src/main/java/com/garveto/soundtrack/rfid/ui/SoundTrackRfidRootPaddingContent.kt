/*
 * Picks one of four screens from the destination in the current UI state and gives it the shared
 * state snapshot, the view model and a modifier carrying the scaffold's inner padding.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun SoundTrackRfidRootPaddingContent(
    padding: PaddingValues,
    viewModel: ScanViewModel,
    state: State<ScannerUiState>
) {
    // Reading state.value here ties recomposition to the state, so changing the destination swaps
    // the screen.
    when (state.value.destination) {
        Destination.Scan -> ScannerScreen(state.value, viewModel, Modifier.padding(padding))
        Destination.Enroll -> EnrollmentScreen(state.value, viewModel, Modifier.padding(padding))
        Destination.Assignment -> AssignmentScreen(state.value, viewModel, Modifier.padding(padding))
        Destination.Device -> DeviceScreen(state.value, viewModel, Modifier.padding(padding))
    }
}
