package com.garveto.soundtrack.rfid.hardware

import android.content.Context
import com.garveto.soundtrack.rfid.BuildConfig

object RfidReaderFactory {
    /**
     * Debug builds get the simulator, and release builds get a locked reader that never scans.
     */
    fun create(context: Context): RfidReader =
        if (BuildConfig.DEBUG) SimulatedRfidReader()
        else LockedRfidReader("Package Zebra Unified RFID SDK 2.0.5.275 before creating the field release.")
}
