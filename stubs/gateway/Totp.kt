// One-time codes for the warehouse gateway stand-in (the real gateway cannot be had here): RFC 6238
// TOTP with HMAC-SHA1, 30-second steps and 6 digits, from a Base32 secret.
package com.garveto.soundtrack.rfid.stubs.gateway

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The code for [secret] at [epochSeconds]; the gateway checks codes with this function too. */
fun totp(secret: String, epochSeconds: Long = System.currentTimeMillis() / 1000): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(base32(secret), "HmacSHA1"))
    val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(epochSeconds / 30).array())
    val offset = hash.last().toInt() and 0x0f
    val value = (ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000
    return value.toString().padStart(6, '0')
}

private fun base32(text: String): ByteArray {
    val out = ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (char in text.uppercase().filterNot { it == '=' || it.isWhitespace() }) {
        val value = BASE32.indexOf(char)
        require(value >= 0) { "Not a Base32 secret" }
        buffer = (buffer shl 5) or value
        bits += 5
        if (bits >= 8) {
            bits -= 8
            out.write(buffer shr bits)
            buffer = buffer and ((1 shl bits) - 1)
        }
    }
    return out.toByteArray()
}

private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
