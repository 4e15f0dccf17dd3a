/*
 * Possible results of a tag scan, each paired with a readable label string.
 */
package com.garveto.soundtrack.rfid.data

enum class ScanOutcome(val label: String) {
    Pending("Checking"),
    Recognized("Recognized"),
    CorrectJob("Correct job"),
    WrongJob("Wrong job"),
    Unknown("Unknown EPC"),
    Duplicate("Duplicate"),
    OfflineQueued("Offline queued"),
}
