/*
 * The two trigger transitions a reader reports on its triggerEvents flow.
 */
package com.garveto.soundtrack.rfid.hardware

enum class PhysicalTriggerEvent {
    Pressed,
    Released,
}
