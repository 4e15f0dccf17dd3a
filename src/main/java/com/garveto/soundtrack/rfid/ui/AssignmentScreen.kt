/*
 * Lets the operator sign in, then pick the reader's workflow mode and active job. With no
 * operator, only the sign-in form renders, and its email, password and authenticator code go to
 * the view model. Once signed in, the operator line, job list and mode choices appear. The chosen
 * mode and job stay local to the screen until Apply passes both to assign, so tapping a radio
 * button alone changes nothing on the reader.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.garveto.soundtrack.rfid.data.JobAccessState
import com.garveto.soundtrack.rfid.model.OperationalMode

@Composable
fun AssignmentScreen(state: ScannerUiState, viewModel: ScanViewModel, modifier: Modifier = Modifier) {
    ScreenColumn(modifier) {
        Text("Job", style = MaterialTheme.typography.headlineSmall)
        val operator = state.operator
        // Returning early keeps the selection state below out of composition while signed out.
        // After sign-in, that state starts again from the reader's current mode and job.
        if (operator == null) {
            SignInForm(state, viewModel)
            return@ScreenColumn
        }
        Section("Operator") {
            Text("${operator.principal.name} · ${operator.principal.roleName}")
            TrackButton(onClick = viewModel::logoutOperator, secondary = true) { Text("Sign out") }
        }
        // rememberSaveable has no keys here. These values start from readerSelf on first
        // composition ("observe" when readerSelf is null), and later changes to readerSelf do not
        // reset them.
        var mode by rememberSaveable { mutableStateOf(OperationalMode.fromWire(state.readerSelf?.operationalMode ?: "observe")) }
        var jobId by rememberSaveable { mutableStateOf(state.readerSelf?.activeJob?.id) }
        Section("Jobs") {
            InfoLine("Synchronized", state.jobsLastSynchronizedAt)
            // Access errors replace the empty-list text; the job list below still renders whatever
            // state.jobs holds.
            when (val access = state.jobAccess) {
                JobAccessState.PermissionDenied -> Text("Permission denied: this account cannot read jobs", color = Warning)
                is JobAccessState.Failed -> Text("Jobs could not be loaded: ${access.message}", color = Warning)
                else -> if (state.jobs.isEmpty()) Text("No active jobs", color = Muted)
            }
            state.jobs.forEach { job ->
                Choice("${job.jobNumber} · ${job.title} (${job.status})", jobId == job.id) { jobId = job.id }
            }
        }
        Section("Workflow") {
            OperationalMode.entries.forEach { entry -> Choice(entry.label, mode == entry) { mode = entry } }
            // jobId can be null, for example when readerSelf had no active job and none was
            // tapped; assign then gets null.
            TrackButton(onClick = { viewModel.assign(mode, jobId) }, Modifier.fillMaxWidth()) { Text("Apply") }
        }
    }
}

@Composable
private fun SignInForm(state: ScannerUiState, viewModel: ScanViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    Section("Operator sign-in") {
        // Typing in any of the fields clears the last operator auth error.
        OutlinedTextField(email, { email = it; viewModel.clearOperatorAuthError() }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        OutlinedTextField(password, { password = it; viewModel.clearOperatorAuthError() }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        TrackButton(onClick = { viewModel.signIn(email, password) }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Sign in") }
        // The code field and the Verify button exist only while the view model holds an MFA
        // challenge.
        if (state.mfaChallenge != null) {
            OutlinedTextField(code, { code = it; viewModel.clearOperatorAuthError() }, Modifier.fillMaxWidth(), label = { Text("Authenticator code") }, singleLine = true)
            TrackButton(onClick = { viewModel.completeMfa(code) }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Verify code") }
        }
        ErrorText(state.operatorAuthError)
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is the click target. The RadioButton has no handler of its own, so a tap is
    // handled once.
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick = null)
        Text(label)
    }
}
