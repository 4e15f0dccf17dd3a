/*
 * Maps operational modes to their wire strings and display labels.
 */
package com.garveto.soundtrack.rfid.model

enum class OperationalMode(val wireValue: String, val label: String) {
    Observe("observe", "Inventory only"),
    Preparation("preparation", "Preparation"),
    CheckIn("check_in", "Check-in / return");

    companion object {
        /**
         * Unknown wire values, such as "return", fall back to Observe instead of failing.
         */
        fun fromWire(value: String): OperationalMode =
            entries.firstOrNull { it.wireValue == value } ?: Observe
    }
}
