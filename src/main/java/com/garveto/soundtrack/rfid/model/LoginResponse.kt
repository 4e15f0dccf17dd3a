/*
 * Deserializable login reply; every field has a default, so partial replies such as an MFA
 * challenge still decode.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String? = null,
    val expiresAt: String? = null,
    val principal: Principal? = null,
    val mfaRequired: Boolean = false,
    val challengeToken: String? = null,
) {
    /**
     * Null unless token, expiresAt and principal are all present.
     */
    fun sessionOrNull(): Session? =
        if (token != null && expiresAt != null && principal != null) {
            Session(token, expiresAt, principal)
        } else {
            null
        }
}
