/*
 * Closed set of four states, where only Failed carries a message and the others are singletons.
 */
package com.garveto.soundtrack.rfid.data

sealed interface JobAccessState {
    data object Unknown : JobAccessState
    data object Ready : JobAccessState
    data object PermissionDenied : JobAccessState
    data class Failed(val message: String) : JobAccessState
}
