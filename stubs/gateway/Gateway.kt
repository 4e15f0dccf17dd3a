// A stand-in for the SoundTrack warehouse gateway, which cannot be had here: an in-process HTTP
// server on the loopback address that answers the reader and operator calls the app makes, with its
// state seeded from stubs/gateway/seed.json and kept in memory. For tests and the start launcher.
package com.garveto.soundtrack.rfid.stubs.gateway

import com.garveto.soundtrack.rfid.model.ApiErrorBody
import com.garveto.soundtrack.rfid.model.AssignmentRequest
import com.garveto.soundtrack.rfid.model.DiagnosticResponse
import com.garveto.soundtrack.rfid.model.ErrorEnvelope
import com.garveto.soundtrack.rfid.model.Heartbeat
import com.garveto.soundtrack.rfid.model.Job
import com.garveto.soundtrack.rfid.model.JobManifestAsset
import com.garveto.soundtrack.rfid.model.LoginResponse
import com.garveto.soundtrack.rfid.model.MobileJobPage
import com.garveto.soundtrack.rfid.model.OperationalMode
import com.garveto.soundtrack.rfid.model.ReaderSelf
import com.garveto.soundtrack.rfid.model.RfidBatch
import com.garveto.soundtrack.rfid.model.RfidRead
import com.garveto.soundtrack.rfid.model.ScanClassificationPage
import com.garveto.soundtrack.rfid.model.ScanClassificationRequest
import com.garveto.soundtrack.rfid.model.ScanClassificationResult
import com.garveto.soundtrack.rfid.model.Session
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.io.path.readText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Start with [Gateway.start]; every request and every accessor holds one lock, since the app calls
 * from several threads.
 */
class Gateway private constructor(val seed: Seed) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val lock = Any()
    private val readers = seed.readers.associate { it.id to ReaderState(it) }
    private val assets = seed.assets.associateBy { it.id }.toMutableMap()
    private val jobs = seed.jobs.associateBy { it.id }
    private val storedReads = mutableListOf<RfidRead>()
    private val batchKeys = mutableSetOf<String>()
    private val sessions = mutableMapOf<String, Session>()
    private val challenges = mutableMapOf<String, SeedUser>()
    private val failedLogins = mutableMapOf<String, MutableList<Instant>>()

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    /** Every read accepted through /events/rfid, in arrival order. */
    fun reads(): List<RfidRead> = synchronized(lock) { storedReads.toList() }

    /** What GET /warehouse/readers/self answers for [readerId]: mode, active job, last heartbeat. */
    fun reader(readerId: String): ReaderSelf = synchronized(lock) { readerSelf(readers.getValue(readerId)) }

    /** The reader's last heartbeat: firmware, model and health map. */
    fun heartbeat(readerId: String): Heartbeat? = synchronized(lock) { readers.getValue(readerId).heartbeat }

    fun assets(): List<SeedAsset> = synchronized(lock) { assets.values.toList() }

    /** From now on the reader's calls answer 403 reader_revoked. */
    fun revoke(readerId: String) = synchronized(lock) { readers.getValue(readerId).revoked = true }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val rawPath = exchange.requestURI.path
        val path = if (rawPath.startsWith("/v1/")) rawPath.removePrefix("/v1") else rawPath
        val body = exchange.requestBody.readBytes().decodeToString()
        val reply = try {
            synchronized(lock) { route(method, path, exchange, body) }
        } catch (failure: Exception) {
            val refusal = failure as? Refusal
                ?: Refusal(if (failure is IllegalArgumentException) 400 else 500, "invalid_request", failure.message ?: "Request failed")
            Reply(refusal.status, json.encodeToString(ErrorEnvelope(ApiErrorBody(refusal.code, refusal.message))))
        }
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        println("gateway: $method $rawPath ${reply.status}${reply.note}")
    }

    private fun route(method: String, path: String, exchange: HttpExchange, body: String): Reply {
        val segments = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/healthz" -> ok(mapOf("status" to "ok"))
            method == "POST" && path == "/warehouse/readers/health" -> {
                val reader = authReader(exchange)
                reader.heartbeat = json.decodeFromString<Heartbeat>(body)
                reader.lastSeenAt = now()
                Reply(204)
            }
            method == "GET" && path == "/warehouse/readers/self" -> ok(readerSelf(authReader(exchange)))
            method == "POST" && path == "/warehouse/readers/diagnostics" -> {
                val reader = authReader(exchange)
                ok(DiagnosticResponse(true, fields(body).require("checkId"), reader.seed.id, now()))
            }
            method == "POST" && path == "/warehouse/readers/classify" -> {
                val reader = authReader(exchange)
                ok(classify(reader, json.decodeFromString<ScanClassificationRequest>(body).epcs))
            }
            method == "POST" && path == "/events/rfid" -> postReads(exchange, body)
            method == "POST" && path == "/auth/login" -> login(fields(body))
            method == "POST" && path == "/auth/login/mfa" -> {
                val fields = fields(body)
                val token = fields.require("challengeToken")
                val user = challenges[token] ?: throw Refusal(401, "invalid_challenge", "Sign-in challenge is unknown or used; sign in again")
                val step = System.currentTimeMillis() / 1000
                if ((-1..1).none { totp(checkNotNull(user.totpSecret), step + it * 30) == fields["code"] }) {
                    throw Refusal(401, "invalid_mfa_code", "Authenticator code is wrong or expired")
                }
                challenges.remove(token)
                ok(startSession(user))
            }
            method == "POST" && path == "/auth/logout" -> {
                sessions.remove(authSession(exchange).token)
                Reply(204)
            }
            method == "GET" && path == "/warehouse/mobile/jobs" -> {
                authSession(exchange, "jobs:read")
                ok(MobileJobPage(jobs.values.map(::toJob), now()))
            }
            method == "PATCH" && segments.size == 3 && segments[0] == "readers" && segments[2] == "assignment" ->
                assign(exchange, segments[1], json.decodeFromString<AssignmentRequest>(body))
            method == "GET" && path == "/assets/resolve" -> {
                authSession(exchange)
                val reference = exchange.requestURI.rawQuery.orEmpty().split('&')
                    .map { it.split('=', limit = 2) }
                    .firstOrNull { it[0] == "reference" && it.size == 2 }
                    ?.let { URLDecoder.decode(it[1], Charsets.UTF_8) }
                    ?: throw Refusal(400, "reference_required", "Query parameter reference is required")
                val asset = assets.values.firstOrNull { it.assetCode.equals(reference, true) || it.id == reference }
                    ?: throw Refusal(404, "asset_not_found", "No asset with code or id \"$reference\"")
                ok(asset.toAsset())
            }
            method == "POST" && segments.size == 3 && segments[0] == "assets" && segments[2] == "tag" ->
                tag(exchange, segments[1], fields(body).require("epc").uppercase())
            else -> throw Refusal(404, "not_found", "No route for $method $path")
        }
    }

    private fun postReads(exchange: HttpExchange, body: String): Reply {
        val reader = authReader(exchange)
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")?.takeIf { it.isNotBlank() }
            ?: throw Refusal(400, "idempotency_key_required", "Idempotency-Key header is required")
        val batch = json.decodeFromString<RfidBatch>(body)
        if (batch.readerId != reader.seed.id || batch.warehouseId != reader.seed.warehouseId) {
            throw Refusal(403, "reader_mismatch", "Batch names ${batch.readerId} in ${batch.warehouseId}, but the credential is ${reader.seed.id} in ${reader.seed.warehouseId}")
        }
        val stored = if (batchKeys.add("${reader.seed.id}/$key")) batch.reads.also { storedReads += it }.size else 0
        return ok(mapOf("stored" to stored), 202, " ($stored reads stored)")
    }

    private fun classify(reader: ReaderState, epcs: List<String>): ScanClassificationPage {
        val active = reader.jobId?.let(jobs::getValue)
        val items = epcs.map { epc ->
            val asset = assets.values.firstOrNull { it.epc.equals(epc, true) }
                ?: return@map ScanClassificationResult(epc, "unknown", message = "EPC is not enrolled to any asset")
            val (classification, message) = when {
                active == null -> "recognized" to "${asset.assetCode} is known; no job is active on this reader"
                active.manifest.any { it.assetId == asset.id } -> "correct_job" to "${asset.assetCode} is on ${active.jobNumber}"
                else -> "wrong_job" to "${asset.assetCode} is not on ${active.jobNumber}"
            }
            ScanClassificationResult(epc, classification, asset.id, asset.assetCode, asset.name, active?.id, message)
        }
        return ScanClassificationPage(items, now())
    }

    private fun login(fields: Map<String, String>): Reply {
        val email = fields.require("email")
        val now = Instant.now()
        val failures = failedLogins.getOrPut(email.lowercase()) { mutableListOf() }
        failures.removeAll { it.isBefore(now.minus(LOGIN_WINDOW)) }
        if (failures.size >= MAX_FAILED_LOGINS) {
            throw Refusal(429, "rate_limited", "Too many failed sign-ins for $email; try again in a minute")
        }
        val user = seed.users.firstOrNull { it.email.equals(email, true) && it.password == fields["password"] }
        if (user == null) {
            failures += now
            throw Refusal(401, "invalid_credentials", "Email or password is wrong")
        }
        failures.clear()
        if (user.totpSecret == null) return ok(startSession(user))
        val challenge = UUID.randomUUID().toString()
        challenges[challenge] = user
        return ok(LoginResponse(mfaRequired = true, challengeToken = challenge))
    }

    private fun startSession(user: SeedUser): LoginResponse {
        val session = Session(UUID.randomUUID().toString(), Instant.now().plus(SESSION_LENGTH).toString(), user.principal())
        sessions[session.token] = session
        return LoginResponse(session.token, session.expiresAt, session.principal)
    }

    private fun assign(exchange: HttpExchange, readerId: String, request: AssignmentRequest): Reply {
        authSession(exchange, "warehouse_ops:write")
        val reader = readers[readerId] ?: throw Refusal(404, "reader_not_found", "No reader $readerId")
        if (OperationalMode.entries.none { it.wireValue == request.mode }) {
            throw Refusal(422, "invalid_mode", "Unknown mode ${request.mode}")
        }
        val job = if (request.mode == OperationalMode.Observe.wireValue) null else {
            val jobId = request.jobId ?: throw Refusal(422, "job_required", "Mode ${request.mode} needs a job")
            jobs[jobId]?.takeIf { it.warehouseId == reader.seed.warehouseId }
                ?: throw Refusal(404, "job_not_found", "No job $jobId in ${reader.seed.warehouseId}")
        }
        reader.mode = request.mode
        reader.jobId = job?.id
        return ok(readerSelf(reader))
    }

    private fun tag(exchange: HttpExchange, assetId: String, epc: String): Reply {
        authSession(exchange, "tags:write")
        val asset = assets[assetId] ?: throw Refusal(404, "asset_not_found", "No asset $assetId")
        if (!EPC.matches(epc)) throw Refusal(422, "invalid_epc", "EPC must be hex, 8 to 128 digits, even length")
        val holder = assets.values.firstOrNull { it.epc.equals(epc, true) && it.id != assetId }
        if (holder != null) throw Refusal(409, "epc_in_use", "EPC $epc is already on ${holder.assetCode}")
        assets[assetId] = asset.copy(epc = epc)
        return ok(asset.toAsset())
    }

    private fun authReader(exchange: HttpExchange): ReaderState {
        val token = bearer(exchange)
        val reader = readers.values.firstOrNull { it.seed.deviceToken == token }
            ?: throw Refusal(401, "invalid_reader_token", "Reader credential is not recognised")
        if (reader.revoked) throw Refusal(403, "reader_revoked", "Reader ${reader.seed.id} has been revoked; ask an administrator to re-provision it")
        return reader
    }

    /** The caller's session, which must hold [permission] ("resource:action") when one is given. */
    private fun authSession(exchange: HttpExchange, permission: String? = null): Session {
        val session = sessions[bearer(exchange)]?.takeIf { Instant.parse(it.expiresAt).isAfter(Instant.now()) }
            ?: throw Refusal(401, "session_expired", "Operator session is unknown or has ended; sign in again")
        val (resource, action) = permission?.split(':') ?: return session
        if (!session.principal.can(resource, action)) {
            throw Refusal(403, "forbidden", "${session.principal.email} lacks $permission")
        }
        return session
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    private fun readerSelf(reader: ReaderState) = ReaderSelf(
        reader.seed.id, reader.seed.label, reader.seed.warehouseId, "online", reader.lastSeenAt,
        reader.heartbeat?.firmwareVersion, reader.heartbeat?.hardwareModel, reader.mode,
        reader.jobId?.let { jobs.getValue(it).toReaderJob() }, now(),
    )

    private fun toJob(job: SeedJob) = Job(job.id, job.jobNumber, job.title, job.status, job.manifest.map { entry ->
        val asset = assets.getValue(entry.assetId)
        JobManifestAsset(asset.id, asset.assetCode, asset.name, asset.epc, entry.state)
    })

    private class ReaderState(val seed: SeedReader) {
        var mode = OperationalMode.Observe.wireValue
        var jobId: String? = null
        var heartbeat: Heartbeat? = null
        var lastSeenAt: String? = null
        var revoked = false
    }

    private class Reply(val status: Int, val body: String = "", val note: String = "")

    private class Refusal(val status: Int, val code: String, override val message: String) : Exception(message)

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
        private val EPC = Regex("([0-9A-F]{2}){4,64}")
        private val LOGIN_WINDOW = Duration.ofMinutes(1)
        private val SESSION_LENGTH = Duration.ofHours(12)
        private const val MAX_FAILED_LOGINS = 5

        fun start(seedFile: Path = Path.of("stubs/gateway/seed.json")) = Gateway(json.decodeFromString(seedFile.readText()))

        private inline fun <reified T> ok(value: T, status: Int = 200, note: String = "") =
            Reply(status, json.encodeToString(value), note)

        private fun fields(body: String) = json.decodeFromString<Map<String, String>>(body)

        private fun Map<String, String>.require(name: String) =
            this[name] ?: throw Refusal(400, "invalid_request", "$name is required")

        private fun now() = Instant.now().toString()
    }
}
