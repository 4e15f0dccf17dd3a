/*
 * Sealed set of cloud sync states, where Online, Offline and CredentialError each carry a message.
 */
package com.garveto.soundtrack.rfid.data

sealed interface SyncState {
    data object Idle : SyncState
    data class Online(val message: String = "Cloud connected") : SyncState
    data class Offline(val message: String) : SyncState
    data class CredentialError(val message: String) : SyncState
    data object Syncing : SyncState
}
