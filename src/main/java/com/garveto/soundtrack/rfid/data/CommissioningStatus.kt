/*
 * The five states a commissioning check can be in.
 */
package com.garveto.soundtrack.rfid.data

enum class CommissioningStatus { Pending, Running, Passed, Failed, ActionRequired }
