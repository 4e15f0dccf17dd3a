/*
 * Normalises a user-entered gateway URL by trimming whitespace and trailing slashes. It accepts
 * the URL only if it has a host and uses HTTPS, or uses HTTP to one of the listed local hosts when
 * debug HTTP is allowed.
 */
package com.garveto.soundtrack.rfid.data

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SoundTrackApi.validateEndpoint(raw: String, allowDebugHttp: Boolean): String =
    withContext(Dispatchers.IO) {
        val trimmed = raw.trim().trimEnd('/')
        val uri = runCatching { URI(trimmed) }
            .getOrElse { throw IllegalArgumentException("Enter a valid gateway URL") }
        // Plain HTTP is only accepted for local hosts when debug HTTP is allowed
        val localHost = uri.host == "localhost" || uri.host == "" || uri.host == "10.0.2.2"
        require(!uri.host.isNullOrBlank() && (uri.scheme == "https" || (allowDebugHttp && uri.scheme == "http" && localHost))) {
            "Use an HTTPS SoundTrack gateway URL"
        }
        trimmed
    }
