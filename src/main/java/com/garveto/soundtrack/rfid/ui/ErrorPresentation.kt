package com.garveto.soundtrack.rfid.ui

import com.garveto.soundtrack.rfid.data.ApiException

/**
 * What the operator sees of a failure: the message the code put in the exception, and for a
 * gateway error its status and code.
 */
data class ErrorPresentation(val title: String, val detail: String?)

/**
 * A null or blank message falls back to a generic title. Example: an ApiException with status 429
 * and code "http_429" gives detail "HTTP 429 · http_429".
 */
fun Throwable.presentation(): ErrorPresentation = ErrorPresentation(
    title = message?.takeIf { it.isNotBlank() } ?: "Something went wrong",
    detail = (this as? ApiException)?.let { "HTTP ${it.status} · ${it.code}" },
)
