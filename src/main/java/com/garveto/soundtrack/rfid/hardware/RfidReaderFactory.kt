package com.garveto.soundtrack.rfid.hardware

import android.content.Context
import com.garveto.soundtrack.rfid.BuildConfig

object RfidReaderFactory {
    /**
     * Debug builds get the simulator. Release builds drive the Zebra sled when the Zebra RFID SDK
     * (com.zebra.rfid.api3.Readers) is on the classpath, and otherwise get a locked reader that
     * never scans.
     */
    fun create(context: Context): RfidReader =
        if (BuildConfig.DEBUG) SimulatedRfidReader()
        else if (runCatching { Class.forName("com.zebra.rfid.api3.Readers") }.isSuccess) ZebraRfdReader(context)
        else LockedRfidReader("Package Zebra Unified RFID SDK 2.0.5.275 before creating the field release.")
}
