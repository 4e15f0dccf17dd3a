/*
 * An IOException that also carries a numeric status and a string code.
 */
package com.garveto.soundtrack.rfid.data

import java.io.IOException

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
) : IOException(message)
