/*
 * Connection stages of a reader, each carrying a display label.
 */
package com.garveto.soundtrack.rfid.hardware

enum class ReaderConnection(val label: String) {
    Closed("Reader closed"),
    Opening("Connecting reader"),
    Ready("Reader ready"),
    Scanning("Scanning"),
    Locked("Reader locked"),
    Error("Reader error");

    /**
     * True only for Locked and Error, and false for every other stage.
     */
    val requiresAttention: Boolean get() = this == Locked || this == Error
}
