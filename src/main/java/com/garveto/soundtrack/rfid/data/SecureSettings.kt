/*
 * Keeps the handheld's pairing in five preference keys, and the operator session and job cache as
 * JSON strings, all in one private preferences file. The pairing is read once into a StateFlow
 * when the object is built. Only saveProvisioning and clearProvisioning update that flow, so
 * another instance sees later writes only if it is created after them. The device token is stored
 * beside the pairing but is read from preferences on every call.
 */
package com.garveto.soundtrack.rfid.data

import android.content.Context
import com.garveto.soundtrack.rfid.model.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Pairing, device token, operator session and job cache, kept in the app's private preferences so
 * they survive a restart. Session and job cache are stored as JSON.
 */
class SecureSettings(context: Context) {
    /**
     * Holding the application context means an Activity passed in is not kept alive by this
     * object.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored session or job JSON that carries fields these classes lack
     * still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val _config = MutableStateFlow(storedConfig())
    val config: StateFlow<ProvisioningConfig?> = _config.asStateFlow()

    fun deviceToken(): String? = preferences.getString(KEY_TOKEN, null)

    /**
     * All five keys go into one editor. apply updates the in-memory preferences at once and the
     * disk later, and the flow is set afterwards, so a collector woken by it can already read the
     * token.
     */
    fun saveProvisioning(config: ProvisioningConfig, token: String) {
        preferences.edit()
            .putString(KEY_BASE_URL, config.baseUrl)
            .putString(KEY_READER_ID, config.readerId)
            .putString(KEY_WAREHOUSE_ID, config.warehouseId)
            .putString(KEY_ZONE, config.zone)
            .putString(KEY_TOKEN, token)
            .apply()
        _config.value = config
    }

    /**
     * Removes only the pairing keys and the token; the operator session and the job cache stay
     * stored.
     */
    fun clearProvisioning() {
        preferences.edit().remove(KEY_BASE_URL).remove(KEY_READER_ID).remove(KEY_WAREHOUSE_ID).remove(KEY_ZONE).remove(KEY_TOKEN).apply()
        _config.value = null
    }

    /**
     * Null when no session is stored; stored text that does not decode as a Session makes
     * decodeFromString throw.
     */
    fun operatorSession(): Session? = preferences.getString(KEY_SESSION, null)?.let { json.decodeFromString(Session.serializer(), it) }

    fun saveOperatorSession(session: Session) =
        preferences.edit().putString(KEY_SESSION, json.encodeToString(Session.serializer(), session)).apply()

    fun clearOperatorSession() = preferences.edit().remove(KEY_SESSION).apply()

    fun cachedJobs(): CachedJobs? = preferences.getString(KEY_JOBS, null)?.let { json.decodeFromString(CachedJobs.serializer(), it) }

    fun saveJobsCache(cachedJobs: CachedJobs) =
        preferences.edit().putString(KEY_JOBS, json.encodeToString(CachedJobs.serializer(), cachedJobs)).apply()

    private fun storedConfig(): ProvisioningConfig? {
        // The pairing counts as present only when the base URL is stored. Reader and warehouse IDs
        // fall back to empty strings, and the zone falls back to "mobile", the same value the
        // pairing form starts with.
        val baseUrl = preferences.getString(KEY_BASE_URL, null) ?: return null
        return ProvisioningConfig(
            baseUrl,
            preferences.getString(KEY_READER_ID, null).orEmpty(),
            preferences.getString(KEY_WAREHOUSE_ID, null).orEmpty(),
            preferences.getString(KEY_ZONE, null) ?: "mobile",
        )
    }

    companion object {
        private const val PREFERENCES = "soundtrack_rfid_settings"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_READER_ID = "reader_id"
        private const val KEY_WAREHOUSE_ID = "warehouse_id"
        private const val KEY_ZONE = "zone"
        private const val KEY_TOKEN = "device_token"
        private const val KEY_SESSION = "operator_session"
        private const val KEY_JOBS = "jobs_cache"
    }
}
