// Stand-in for the Zebra RFID SDK and its sled, which cannot be had here: the control point tests
// use to put a sled in range of the handheld (or take it away) and to press and release its trigger.
package com.zebra.rfid.api3

object Sleds {
    /** The sled Readers finds; null when none is in range. */
    @Volatile var inRange: ReaderDevice? = null

    fun pressTrigger() = trigger(HandheldEvent.HANDHELD_TRIGGER_PRESSED)
    fun releaseTrigger() = trigger(HandheldEvent.HANDHELD_TRIGGER_RELEASED)
    private fun trigger(event: HandheldEvent) { inRange?.getRFIDReader()?.Events?.trigger(event) }
}
