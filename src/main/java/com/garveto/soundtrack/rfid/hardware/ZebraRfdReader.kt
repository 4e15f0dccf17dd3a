/*
 * Drives a handheld RFID sled through the Zebra api3 library, reached entirely by reflection, and
 * exposes tag reads, physical trigger presses and connection state as coroutine flows. open,
 * startInventory, stopInventory and close run on the IO dispatcher under one mutex and call the
 * lock-free helpers openWithoutLock and stopWithoutLock, so the reader, manager and listener
 * fields change only while the lock is held. Opening builds the reader manager, connects the first
 * listed reader, sets its trigger keys and registers a proxy listener. That listener then pulls
 * tags on each read notification and turns handheld trigger status events into start and stop
 * calls that re-enter the locked methods.
 */
package com.garveto.soundtrack.rfid.hardware

import android.content.Context
import com.garveto.soundtrack.rfid.model.TagObservation
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reader for a Zebra TC27 hosting an RFD40/RFD4031 sled.
 * The `com.zebra.rfid.api3` classes are resolved reflectively. This file uses these Zebra API3 members:
 *   - Readers.GetAvailableRFIDReaderList / RFIDReader.connect()
 *   - Actions.Inventory.perform() / stop()
 *   - Events.addEventsListener(RfidEventsListener)
 *   - Actions.getReadTags() for tag data
 *   - RfidStatusEvents.StatusEventData for HANDHELD_TRIGGER physical trigger events
 */
class ZebraRfdReader(private val context: Context) : RfidReader {
    /**
     * SupervisorJob keeps one failed emit or trigger coroutine launched from a listener callback
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the reader fields and state transitions; the mutex is not reentrant, so locked
     * methods call the WithoutLock helpers rather than each other.
     */
    private val mutex = Mutex()
    /**
     * Reader manager built from READERS_CLASS, kept so close and a failed open can call Dispose on
     * it.
     */
    private var readers: Any? = null
    /**
     * Connected reader object; null means not opened, which startInventory uses to decide whether
     * to open first.
     */
    private var reader: Any? = null
    /**
     * The proxy listener, kept so close can pass the same instance to removeEventsListener.
     */
    private var eventsListener: Any? = null
    /**
     * Volatile so each trigger callback sees the job launched by the previous one and can chain
     * after it.
     */
    @Volatile private var triggerJob: Job? = null
    /**
     * The extra buffer lets drainTags emits proceed while collectors lag, up to 2048 pending
     * observations.
     */
    private val _observations = MutableSharedFlow<TagObservation>(extraBufferCapacity = 2048)
    private val _triggerEvents = MutableSharedFlow<PhysicalTriggerEvent>(extraBufferCapacity = 16)
    private val _state = MutableStateFlow(ReaderState(backend = BACKEND))
    override val observations: Flow<TagObservation> = _observations
    override val triggerEvents: Flow<PhysicalTriggerEvent> = _triggerEvents
    override val state: StateFlow<ReaderState> = _state

    override suspend fun open() = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Returns at once only when Ready or Scanning, so repeated calls don't rebuild the
            // manager; Opening, Closed and Error states all reconnect.
            if (_state.value.connection in setOf(ReaderConnection.Ready, ReaderConnection.Scanning)) return@withLock
            openWithoutLock()
        }
    }

    override suspend fun startInventory() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (_state.value.connection == ReaderConnection.Scanning) return@withLock
            // Opens on demand, so a trigger press can start inventory from a closed reader; a
            // failed open throws and leaves state Error.
            if (reader == null) openWithoutLock()
            val active = requireNotNull(reader)
            // State becomes Scanning only after perform returns without throwing, so a failed
            // perform leaves the previous state in place.
            inventory(active).let { it.javaClass.getMethod("perform").invoke(it) }
            _state.value = _state.value.copy(connection = ReaderConnection.Scanning, message = null)
        }
    }

    override suspend fun stopInventory() = withContext(Dispatchers.IO) {
        mutex.withLock { stopWithoutLock() }
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        mutex.withLock {
            stopWithoutLock()
            val active = reader
            // Listener removal, disconnect and Dispose are each wrapped in runCatching so one
            // failure doesn't stop the rest of teardown.
            if (active != null && eventsListener != null) {
                runCatching {
                    events(active).javaClass.getMethod("removeEventsListener", rfidEventsListener)
                        .invoke(events(active), eventsListener)
                }
            }
            if (active != null) runCatching { active.javaClass.getMethod("disconnect").invoke(active) }
            readers?.let { runCatching { it.javaClass.getMethod("Dispose").invoke(it) } }
            eventsListener = null
            reader = null
            readers = null
            // State is rebuilt from scratch, dropping region and message fields, so even an Error
            // kept by stopWithoutLock ends as Closed.
            _state.value = ReaderState(connection = ReaderConnection.Closed, backend = BACKEND)
        }
    }

    private fun openWithoutLock() {
        // Positional arguments are connection then backend; fields from any previous session are
        // discarded.
        _state.value = ReaderState(ReaderConnection.Opening, BACKEND)
        try {
            val readersClass = Class.forName(READERS_CLASS)
            val transportClass = Class.forName(TRANSPORT_CLASS)
            // enumConstants is null when the class is not an enum, which fails here with the given
            // message.
            val transports = requireNotNull(transportClass.enumConstants) { "Zebra transport enum is unavailable" }
            // Prefer the ALL transport, falling back to SERVICE_SERIAL.
            val transport = transports.firstOrNull { (it as Enum<*>).name == "ALL" }
                ?: transports.first { (it as Enum<*>).name == "SERVICE_SERIAL" }
            // The manager gets the application context and is stored before listing readers so the
            // catch block can dispose it if listing fails.
            val manager = readersClass
                .getConstructor(Context::class.java, transportClass)
                .newInstance(context.applicationContext, transport)
            readers = manager
            // A result that is not a List is treated like an empty list through the safe cast.
            val available = readersClass.getMethod("GetAvailableRFIDReaderList").invoke(manager) as? List<*>
            if (available.isNullOrEmpty()) {
                error("No RFD4031 found. Seat the TC27 in its eConnex adapter or pair the sled in Android Bluetooth settings.")
            }
            // Only the first listed device is used when several are available.
            val device = requireNotNull(available.first())
            val active = requireNotNull(device.javaClass.getMethod("getRFIDReader").invoke(device))
            reader = active
            // If isConnected can't be read it counts as false, so connect is attempted.
            val connected = runCatching { active.javaClass.getMethod("isConnected").invoke(active) as Boolean }
                .getOrDefault(false)
            if (!connected) active.javaClass.getMethod("connect").invoke(active)
            // configureRfidTriggerKeys swallows its own failures, while a failure in
            // registerEvents aborts the whole open.
            configureRfidTriggerKeys(active)
            registerEvents(active)
            // The label prefers the device's getName, then the reader's getHostName; if both fail
            // the label stays BACKEND.
            val hostName = runCatching { device.javaClass.getMethod("getName").invoke(device)?.toString() }
                .getOrNull()
                ?: runCatching { active.javaClass.getMethod("getHostName").invoke(active)?.toString() }.getOrNull()
            val (regionConfigured, regionName) = regulatoryRegion(active)
            _state.value = ReaderState(
                ReaderConnection.Ready,
                hostName?.let { "Zebra $it" } ?: BACKEND,
                null,
                null,
                regionConfigured,
                regionName,
                null
            )
        } catch (failure: Throwable) {
            // Any failure, reflection errors included, tears down partially built objects, records
            // Error with a readable message and rethrows so the caller sees it.
            val message = readableMessage(failure)
            reader?.let { runCatching { it.javaClass.getMethod("disconnect").invoke(it) } }
            readers?.let { runCatching { it.javaClass.getMethod("Dispose").invoke(it) } }
            eventsListener = null
            reader = null
            readers = null
            _state.value = ReaderState(ReaderConnection.Error, BACKEND, message = message)
            throw IllegalStateException(message, failure)
        }
    }

    private fun registerEvents(active: Any) {
        val listenerClass = rfidEventsListener
        // A dynamic proxy implements the listener interface without compiling against it; Object
        // methods are answered here because a proxy routes them to the handler too.
        val handler = InvocationHandler { proxy, method, args ->
            when (method.name) {
                "eventReadNotify" -> drainTags(active)
                "eventStatusNotify" -> handleStatusEvent(args?.firstOrNull())
                "toString" -> "SoundTrackZebraRfidEventsListener"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.firstOrNull()
                else -> null
            }
        }
        val listener = Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass),
            handler
        )
        eventsListener = listener
        val eventApi = events(active)
        eventApi.javaClass.getMethod("addEventsListener", listenerClass).invoke(eventApi, listener)
        // Read events carry no tag data, so eventReadNotify fetches tags through getReadTags
        // instead.
        eventApi.javaClass.getMethod("setTagReadEvent", Boolean::class.javaPrimitiveType)
            .invoke(eventApi, true)
        eventApi.javaClass.getMethod("setAttachTagDataWithReadEvent", Boolean::class.javaPrimitiveType)
            .invoke(eventApi, false)

        // Receive Zebra's standard handheld trigger/status callbacks for physical-button control.
        runCatching {
            // If this method is missing, open still succeeds, just without trigger status events.
            eventApi.javaClass.getMethod("setHandheldEvent", Boolean::class.javaPrimitiveType)
                .invoke(eventApi, true)
        }
    }

    private fun configureRfidTriggerKeys(active: Any) {
        // A failure at any step skips the remaining steps, so trigger mode may be set while the
        // key layout is not.
        runCatching {
            val config = active.javaClass.getField("Config").get(active)!!
            val enumClass = Class.forName("com.zebra.rfid.api3.ENUM_TRIGGER_MODE")
            val rfidMode = enumClass.getField("RFID_MODE").get(null)
            // java.lang.Boolean.TYPE is the primitive boolean, matching a signature of a mode plus
            // a primitive flag.
            config.javaClass.getMethod("setTriggerMode", enumClass, java.lang.Boolean.TYPE)
                .invoke(config, rfidMode, false)

            // Map both scan keys to RFID.
            val keyLayoutEnum = Class.forName("com.zebra.rfid.api3.ENUM_NEW_KEYLAYOUT_TYPE")
            val rfidKeys = keyLayoutEnum.getField("RFID").get(null)
            config.javaClass.getMethod("setKeylayoutType", keyLayoutEnum, keyLayoutEnum)
                .invoke(config, rfidKeys, rfidKeys)
        }
        // Non-fatal: failures here are ignored.
    }

    private fun drainTags(active: Any) {
        val actionApi = actions(active)
        val tags = actionApi.javaClass.getMethod("getReadTags", Int::class.javaPrimitiveType)
            .invoke(actionApi, 256)
        tags ?: return
        // The array is walked with java.lang.reflect.Array because its element type is known only
        // at runtime; null entries are skipped.
        for (i in 0 until java.lang.reflect.Array.getLength(tags)) {
            val tag = java.lang.reflect.Array.get(tags, i) ?: continue
            // A missing ID becomes empty and that tag is dropped; a missing RSSI becomes -100 but
            // the tag is still emitted.
            val epc = runCatching { tag.javaClass.getMethod("getTagID").invoke(tag)?.toString().orEmpty() }
                .getOrDefault("")
            val rssi = runCatching { (tag.javaClass.getMethod("getPeakRSSI").invoke(tag) as Number).toInt() }
                .getOrDefault(-100)
            // Each tag is emitted in its own coroutine so this non-suspending callback doesn't
            // block when the buffer is full.
            if (epc.isNotBlank()) scope.launch { _observations.emit(TagObservation(epc, rssi)) }
        }
    }

    private fun handleStatusEvent(statusEvent: Any?) {
        if (statusEvent == null) return
        val data = runCatching {
            statusEvent.javaClass.getField("StatusEventData").get(statusEvent)
        }.getOrNull() ?: return
        val statusType = runCatching {
            data.javaClass.getMethod("getStatusEventType").invoke(data)?.toString().orEmpty()
        }.getOrDefault("")

        // Matched by substring on the status type's string form, so any name containing
        // HANDHELD_TRIGGER passes.
        if (!statusType.contains("HANDHELD_TRIGGER", ignoreCase = true)) return

        val triggerData = handheldTriggerEventData(data) ?: return

        val triggerType = runCatching {
            triggerData.javaClass.getMethod("getHandheldTriggerType").invoke(triggerData)?.toString().orEmpty()
        }.getOrDefault("")
        // A blank trigger type passes; otherwise only types mentioning RFID or DUAL go on, so a
        // type string of SCANNER is ignored.
        if (triggerType.isNotBlank() && !triggerType.contains("RFID", ignoreCase = true) &&
            !triggerType.contains("DUAL", ignoreCase = true)
        ) return

        val eventType = runCatching {
            triggerData.javaClass.getMethod("getHandheldEvent").invoke(triggerData)?.toString().orEmpty()
        }.getOrDefault("")
        // Each trigger job first waits for the one before it, so a quick release never stops
        // inventory before its press has started it.
        val previous = triggerJob
        // Events naming neither PRESSED nor RELEASED leave triggerJob unchanged; start and stop
        // failures are swallowed so the chain of jobs keeps running.
        when {
            eventType.contains("PRESSED", ignoreCase = true) -> triggerJob = scope.launch {
                previous?.join()
                _triggerEvents.emit(PhysicalTriggerEvent.Pressed)
                runCatching { startInventory() }
            }
            eventType.contains("RELEASED", ignoreCase = true) -> triggerJob = scope.launch {
                previous?.join()
                _triggerEvents.emit(PhysicalTriggerEvent.Released)
                runCatching { stopInventory() }
            }
        }
    }

    private fun regulatoryRegion(active: Any): Pair<Boolean?, String?> = runCatching {
        val config = active.javaClass.getField("Config").get(active)!!
        val regulatory = config.javaClass.getMethod("getRegulatoryConfig").invoke(config)
        val region = regulatory?.javaClass?.getMethod("getRegionCode")?.invoke(regulatory)?.toString()?.trim()
        // Examples: a region of "0", "unknown" or blank gives false; a null region gives (false,
        // null); a reflection failure gives (null, null).
        val configured = !region.isNullOrBlank() && !region.equals("UNKNOWN", ignoreCase = true) && region != "0"
        configured to region
    }.getOrDefault(null to null)

    private fun stopWithoutLock() {
        val active = reader
        // Stop is only sent while Scanning; an Error state is kept as is so its message survives
        // a stop or close.
        if (active != null && _state.value.connection == ReaderConnection.Scanning) {
            runCatching { inventory(active).let { it.javaClass.getMethod("stop").invoke(it) } }
        }
        // Example: Scanning with a reader becomes Ready, no reader becomes Closed, and Error stays
        // Error.
        if (_state.value.connection != ReaderConnection.Error) {
            _state.value = _state.value.copy(
                connection = if (active == null) ReaderConnection.Closed else ReaderConnection.Ready
            )
        }
    }

    /**
     * Each accessor reads a public field reflectively, and requireNotNull throws
     * IllegalArgumentException if the field is null.
     */
    private fun actions(active: Any): Any = requireNotNull(active.javaClass.getField("Actions").get(active))
    private fun events(active: Any): Any = requireNotNull(active.javaClass.getField("Events").get(active))
    private fun inventory(active: Any): Any =
        actions(active).let { requireNotNull(it.javaClass.getField("Inventory").get(it)) }

    private fun readableMessage(failure: Throwable): String {
        var cause: Throwable = failure
        // Unwraps nested reflection wrappers so the library's own exception message is the one
        // shown.
        while (cause is InvocationTargetException && cause.targetException != null) cause = cause.targetException
        val message = cause.message ?: cause.javaClass.simpleName
        // Any message mentioning REGION is replaced with a fixed instruction to have the region
        // configured.
        return if (message.contains("REGION", ignoreCase = true)) {
            "The RFD4031 RF region is not configured. An authorized administrator must configure the approved local region before inventory."
        } else message
    }

    companion object {
        private const val BACKEND = "Zebra TC27 + RFD40 Premium Plus (RFD4031)"
        private const val READERS_CLASS = "com.zebra.rfid.api3.Readers"
        private const val TRANSPORT_CLASS = "com.zebra.rfid.api3.ENUM_TRANSPORT"
        /**
         * Loaded lazily on first use, so constructing this class doesn't itself load the listener
         * interface.
         */
        private val rfidEventsListener: Class<*> by lazy { Class.forName("com.zebra.rfid.api3.RfidEventsListener") }
    }
}
