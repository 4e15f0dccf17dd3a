/*
 * Shows the pairing screen while the UI state holds no config, and otherwise a scaffold with the
 * bottom bar, the snackbar host and the destination-routed content, which receives the scaffold's
 * inner padding.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun SoundTrackRfidRootScaffoldContent(
    viewModel: ScanViewModel,
    state: State<ScannerUiState>,
    snackbar: SnackbarHostState
) {
    // Without a stored config the device has to be paired first
    if (state.value.config == null) {
        // Keyed on viewModel, so recompositions reuse the same bound reference until the view
        // model instance changes.
        val pairing = remember(viewModel) { viewModel::pair }
        PairingScreen(state.value, pairing)
    } else {
        // Only navigation bar insets count as content insets here.
        Scaffold(
            bottomBar = {
                SoundTrackRfidRootBottomBar(viewModel, state)
            },
            snackbarHost = {
                SoundTrackRfidRootSnackbarHost(snackbar)
            },
            containerColor = Ink,
            contentWindowInsets = WindowInsets.navigationBars
        ) { padding ->
            SoundTrackRfidRootPaddingContent(padding, viewModel, state)
        }
    }
}
