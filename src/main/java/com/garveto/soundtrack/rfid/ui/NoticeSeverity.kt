package com.garveto.soundtrack.rfid.ui

/**
 * How a notice is shown: neutral, after a completed action, or after a failure.
 */
enum class NoticeSeverity { Info, Success, Error }
