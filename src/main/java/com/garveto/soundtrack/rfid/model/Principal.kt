/*
 * Serializable user identity carrying its role name and permissions; can succeeds when any single
 * permission matches both resource and action, so an empty list denies everything.
 */
package com.garveto.soundtrack.rfid.model

import kotlinx.serialization.Serializable

@Serializable
data class Principal(
    val userId: String,
    val email: String,
    val name: String,
    val roleName: String,
    val permissions: List<Permission> = emptyList(),
) {
    // "*" in a permission matches any resource or any action
    fun can(resource: String, action: String): Boolean =
        permissions.any { (it.resource == resource || it.resource == "*") && (it.action == action || it.action == "*") }
}
