@file:JvmName("RfidReaderKt")

package com.garveto.soundtrack.rfid.hardware

// Reads the handheld trigger data from a status object: public field first, then its getter.
fun handheldTriggerEventData(statusData: Any): Any? =
    statusData.javaClass.runCatching { getField("HandheldTriggerEventData").get(statusData) }.getOrNull()
        ?: statusData.javaClass.runCatching { getMethod("getHandheldTriggerEventData").invoke(statusData) }.getOrNull()
