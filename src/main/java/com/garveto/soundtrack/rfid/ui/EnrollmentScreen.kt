/*
 * Builds a tag-to-asset assignment. The EPC is typed or taken from the latest read, the asset is
 * looked up by reference, and Assign tag sends both through the view model. A signed-in operator
 * is required; without one the screen shows a prompt and stops.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun EnrollmentScreen(state: ScannerUiState, viewModel: ScanViewModel, modifier: Modifier = Modifier) {
    // Declared before the sign-in check, so typed text is kept while no operator is signed in.
    var epc by rememberSaveable { mutableStateOf("") }
    var reference by rememberSaveable { mutableStateOf("") }
    ScreenColumn(modifier) {
        Text("Enroll a tag", style = MaterialTheme.typography.headlineSmall)
        if (state.operator == null) {
            Text("Sign in on the Job tab to enroll tags", color = Warning)
            return@ScreenColumn
        }
        Section("Tag") {
            OutlinedTextField(epc, { epc = it; viewModel.setEnrollmentEpc(it) }, Modifier.fillMaxWidth(), label = { Text("EPC") }, singleLine = true)
            TrackButton(onClick = viewModel::useLatestEpcForEnrollment, secondary = true) { Text("Use latest read") }
            // Shows the view model's enrollmentEpc, which Use latest read can change without
            // touching the text field; a blank value prints as a dash.
            InfoLine("EPC to assign", state.enrollmentEpc.ifBlank { null })
        }
        Section("Asset") {
            OutlinedTextField(reference, { reference = it }, Modifier.fillMaxWidth(), label = { Text("Asset reference") }, singleLine = true)
            // The reference reaches the view model only when Find is pressed, not as it is typed.
            TrackButton(onClick = { viewModel.resolveEnrollmentAsset(reference) }, secondary = true) { Text("Find") }
            state.enrollmentAsset?.let { asset ->
                Text("${asset.assetCode} · ${asset.name}")
                Text(listOfNotNull(asset.category, asset.subtype, asset.status).joinToString(" · "), color = Muted)
            }
        }
        // enrollTag takes no arguments, so it acts on view model state rather than on these text
        // fields.
        TrackButton(onClick = viewModel::enrollTag, Modifier.fillMaxWidth()) { Text("Assign tag") }
    }
}
