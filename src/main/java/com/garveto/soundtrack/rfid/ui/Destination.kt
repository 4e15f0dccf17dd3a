/*
 * Sealed set of four singleton destinations, so when-expressions over it need no else branch.
 */
package com.garveto.soundtrack.rfid.ui

sealed interface Destination {
    data object Device : Destination
    data object Assignment : Destination
    data object Enroll : Destination
    data object Scan : Destination
}
