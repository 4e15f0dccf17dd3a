// Stand-in for the Zebra RFID SDK (com.zebra.rfid.api3) and its sled, which cannot be had here.
// Written from ZebraRfdReader's calls only: the members it calls, under the names it looks up.
// The sled in range is set through Sleds; while inventory runs it reads every tag in range
// every 100 ms into a buffer that getReadTags drains.
@file:Suppress("UNUSED_PARAMETER")

package com.zebra.rfid.api3

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

enum class ENUM_TRANSPORT { ALL, SERVICE_SERIAL }
enum class ENUM_TRIGGER_MODE { RFID_MODE }
enum class ENUM_NEW_KEYLAYOUT_TYPE { RFID }
enum class StatusEventType { HANDHELD_TRIGGER_EVENT }
enum class HandheldTriggerType { RFID }
enum class HandheldEvent { HANDHELD_TRIGGER_PRESSED, HANDHELD_TRIGGER_RELEASED }

/** Finds the sled in range, if any. */
class Readers(context: Context, transport: ENUM_TRANSPORT) {
    fun GetAvailableRFIDReaderList(): ArrayList<ReaderDevice> = ArrayList(listOfNotNull(Sleds.inRange))
    fun Dispose() = Unit
}

/** A sled: its name, its region and the tags in its range (EPC to peak RSSI). */
class ReaderDevice(val name: String, regionCode: String, tagsInRange: Map<String, Int>) {
    private val reader = RFIDReader(name, regionCode, tagsInRange)
    fun getRFIDReader() = reader
}

class RFIDReader internal constructor(val hostName: String, regionCode: String, tagsInRange: Map<String, Int>) {
    @JvmField val Config: Config = Config(RegulatoryConfig(regionCode))
    @JvmField val Events: Events = Events()
    @JvmField val Actions: Actions = Actions(tagsInRange, Events)
    @Volatile var isConnected = false
        private set
    /**
     * This never fails here, whereas the SDK's connect can throw when the sled cannot be reached.
     */
    fun connect() { isConnected = true }
    fun disconnect() { Actions.Inventory.stop(); isConnected = false }
}

class Config internal constructor(private val regulatory: RegulatoryConfig) {
    /**
     * This is ignored here; on a real sled it sets how the trigger starts reads.
     */
    fun setTriggerMode(mode: ENUM_TRIGGER_MODE, persist: Boolean) = Unit
    fun setKeylayoutType(upper: ENUM_NEW_KEYLAYOUT_TYPE, lower: ENUM_NEW_KEYLAYOUT_TYPE) = Unit
    fun getRegulatoryConfig() = regulatory
}

class RegulatoryConfig internal constructor(val regionCode: String)

class TagData internal constructor(val tagID: String, val peakRSSI: Int)

class Actions internal constructor(tagsInRange: Map<String, Int>, events: Events) {
    private val buffer = ConcurrentLinkedQueue<TagData>()
    @JvmField val Inventory: Inventory = Inventory {
        tagsInRange.forEach { (epc, rssi) -> buffer += TagData(epc, rssi) }
        events.readNotify()
    }
    fun getReadTags(max: Int): Array<TagData> = generateSequence { buffer.poll() }.take(max).toList().toTypedArray()
}

/** The radio: one read of every tag in range every 100 ms between perform and stop. */
class Inventory internal constructor(private val readAll: () -> Unit) {
    private var radio: Thread? = null
    @Synchronized fun perform() {
        if (radio == null) radio = thread(isDaemon = true, name = "sled-inventory") {
            try { while (true) { readAll(); Thread.sleep(100) } } catch (_: InterruptedException) {}
        }
    }
    @Synchronized fun stop() { radio?.interrupt(); radio = null }
}

class Events internal constructor() {
    private val listeners = CopyOnWriteArrayList<RfidEventsListener>()
    @Volatile private var readEvents = false
    @Volatile private var handheldEvents = false
    fun addEventsListener(listener: RfidEventsListener) { listeners += listener }
    fun removeEventsListener(listener: RfidEventsListener) { listeners -= listener }
    fun setTagReadEvent(on: Boolean) { readEvents = on }
    /**
     * This is ignored here, and read events carry no tag data, so tags come only from getReadTags.
     */
    fun setAttachTagDataWithReadEvent(on: Boolean) = Unit
    fun setHandheldEvent(on: Boolean) { handheldEvents = on }
    internal fun readNotify() { if (readEvents) listeners.forEach { it.eventReadNotify(RfidReadEvents()) } }
    internal fun trigger(event: HandheldEvent) {
        if (handheldEvents) listeners.forEach { it.eventStatusNotify(RfidStatusEvents(StatusEventData(HandheldTriggerEventData(event)))) }
    }
}

interface RfidEventsListener {
    fun eventReadNotify(event: RfidReadEvents)
    fun eventStatusNotify(event: RfidStatusEvents)
}

class RfidReadEvents internal constructor()
class RfidStatusEvents internal constructor(@JvmField val StatusEventData: StatusEventData)
class StatusEventData internal constructor(@JvmField val HandheldTriggerEventData: HandheldTriggerEventData) {
    val statusEventType = StatusEventType.HANDHELD_TRIGGER_EVENT
}
class HandheldTriggerEventData internal constructor(val handheldEvent: HandheldEvent) {
    val handheldTriggerType = HandheldTriggerType.RFID
}
