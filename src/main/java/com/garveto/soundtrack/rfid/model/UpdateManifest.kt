/*
 * Serializable app-update description with version, APK URL and SHA-256 digest; mandatory and
 * notes may be omitted.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val mandatory: Boolean = false,
    val notes: String? = null,
)
