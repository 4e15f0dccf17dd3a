package com.garveto.soundtrack.rfid.hardware

/**
 * Locked means scanning is unavailable in this build, which differs from Error.
 */
enum class ReaderConnection {
    Closed,
    Opening,
    Ready,
    Scanning,
    Locked,
    Error,
}
