/*
 * Collects the gateway URL, reader ID, warehouse ID, zone and device token, either typed or filled
 * from a decoded provisioning code, and hands them to the pairing callback. Every field is
 * rememberSaveable state, so entries survive recreation, and each field stays editable after a
 * code fills it.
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.garveto.soundtrack.rfid.data.ProvisioningCode

/**
 * Shown while the handheld is unpaired. A pasted provisioning code fills the five fields; Pair
 * hands them to the view model.
 */
@Composable
fun PairingScreen(state: ScannerUiState, pairing: (String, String, String, String, String) -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    var codeError by rememberSaveable { mutableStateOf<String?>(null) }
    var gatewayUrl by rememberSaveable { mutableStateOf("") }
    var readerId by rememberSaveable { mutableStateOf("") }
    var warehouseId by rememberSaveable { mutableStateOf("") }
    // Starts as "mobile", the zone SecureSettings also assumes when none is stored.
    var zone by rememberSaveable { mutableStateOf("mobile") }
    var token by rememberSaveable { mutableStateOf("") }
    ScreenColumn {
        Text("Pair this handheld", style = MaterialTheme.typography.headlineSmall)
        Text("Paste a provisioning code, or enter the gateway details.", color = Muted)
        OutlinedTextField(code, { value ->
            code = value
            // The text is decoded again on every edit. A successful decode overwrites all five
            // fields; text that fails to decode leaves them as they were.
            val payload = ProvisioningCode.decode(value)
            // A blank code is not an error, so clearing the field also clears the message.
            codeError = if (payload == null && value.isNotBlank()) "Not a valid provisioning code" else null
            if (payload != null) {
                gatewayUrl = payload.gatewayUrl
                readerId = payload.readerId
                warehouseId = payload.warehouseId
                zone = payload.zone
                token = payload.token
            }
        }, Modifier.fillMaxWidth(), label = { Text("Provisioning code") }, isError = codeError != null)
        ErrorText(codeError)
        OutlinedTextField(gatewayUrl, { gatewayUrl = it }, Modifier.fillMaxWidth(), label = { Text("Gateway URL") }, singleLine = true)
        OutlinedTextField(readerId, { readerId = it }, Modifier.fillMaxWidth(), label = { Text("Reader ID") }, singleLine = true)
        OutlinedTextField(warehouseId, { warehouseId = it }, Modifier.fillMaxWidth(), label = { Text("Warehouse ID") }, singleLine = true)
        OutlinedTextField(zone, { zone = it }, Modifier.fillMaxWidth(), label = { Text("Zone") }, singleLine = true)
        OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Device token") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // Values go in the callback's positional order: URL, reader, warehouse, zone, token. All
        // five are Strings, so a swapped pair would still compile. The button is disabled while
        // loading, so it cannot start a second pairing during the first.
        TrackButton(onClick = { pairing(gatewayUrl, readerId, warehouseId, zone, token) }, Modifier.fillMaxWidth(), enabled = !state.loading) {
            Text(if (state.loading) "Pairing…" else "Pair")
        }
        // Shows the view model's general error; null shows nothing.
        ErrorText(state.error)
    }
}
