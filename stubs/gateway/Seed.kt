// Seed data of the warehouse gateway stand-in (the real SoundTrack gateway cannot be had here):
// readers, operator accounts, assets and jobs, read from stubs/gateway/seed.json.
package com.garveto.soundtrack.rfid.stubs.gateway

import com.garveto.soundtrack.rfid.model.Asset
import com.garveto.soundtrack.rfid.model.Permission
import com.garveto.soundtrack.rfid.model.Principal
import com.garveto.soundtrack.rfid.model.ReaderJob
import kotlinx.serialization.Serializable

@Serializable
data class Seed(
    val readers: List<SeedReader>,
    val users: List<SeedUser>,
    val assets: List<SeedAsset>,
    val jobs: List<SeedJob>,
)

@Serializable
data class SeedReader(val id: String, val label: String, val warehouseId: String, val deviceToken: String)

/** totpSecret (Base32) set means sign-in needs an authenticator code. */
@Serializable
data class SeedUser(
    val id: String,
    val email: String,
    val password: String,
    val name: String,
    val roleName: String,
    val permissions: List<Permission>,
    val totpSecret: String? = null,
) {
    fun principal() = Principal(id, email, name, roleName, permissions)
}

/** epc is null while the asset is untagged. */
@Serializable
data class SeedAsset(
    val id: String,
    val assetCode: String,
    val name: String,
    val category: String,
    val subtype: String? = null,
    val status: String,
    val epc: String? = null,
) {
    fun toAsset() = Asset(id, assetCode, name, category, subtype, status)
}

@Serializable
data class SeedJob(
    val id: String,
    val jobNumber: String,
    val title: String,
    val status: String,
    val warehouseId: String,
    val manifest: List<SeedManifestEntry>,
) {
    fun toReaderJob() = ReaderJob(id, jobNumber, title, status)
}

@Serializable
data class SeedManifestEntry(val assetId: String, val state: String)
