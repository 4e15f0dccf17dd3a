/*
 * Represents an update check as a closed set of states, where only Available carries a release and
 * only Failed and NotConfigured carry a message.
 */
package com.garveto.soundtrack.rfid.data

import com.garveto.soundtrack.rfid.model.UpdateManifest

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object Current : UpdateState
    data class Available(val release: UpdateManifest) : UpdateState
    data class Failed(val message: String) : UpdateState
    data class NotConfigured(val message: String) : UpdateState
}
