/*
 * Closed set of four singleton outcomes, so a `when` over it needs no else branch.
 */
package com.garveto.soundtrack.rfid.data

sealed interface FlushResult {
    data object Empty : FlushResult
    data object Sent : FlushResult
    data object Retry : FlushResult
    data object CredentialError : FlushResult
}
