// A stand-in for the Supabase backend (GoTrue auth + PostgREST), used by the tests and by the
// README's start command. It answers what supabase-kt 3.1.x sends, keeps everything in memory,
// and is not the real server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

/**
 * In-memory Supabase stand-in on 127.0.0.1 and a free port: email sign-up, sign-in, token refresh
 * and logout under `/auth/v1`, and per-user rows of `tasks`, `user_settings` and `deleted_tasks`
 * under `/rest/v1` (eq filters, upsert, delete). Pass [url] to `createSupabaseClient`.
 */
class SupabaseStub {
    private class Reply(val status: Int, val body: JsonElement? = null)
    private class Account(val user: JsonObject, val password: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newFixedThreadPool(4)
    private val accounts = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, JsonObject>()
    private val refreshTokens = mutableMapOf<String, JsonObject>()
    private val refreshFirstUsed = mutableMapOf<String, Long>()
    private val keys = mapOf("tasks" to "id", "user_settings" to "user_id", "deleted_tasks" to "task_id")
    private val tables = keys.mapValues { mutableMapOf<String, JsonObject>() }

    val url: String = "http://127.0.0.1:${server.address.port}"

    fun start(): SupabaseStub = apply {
        server.executor = executor
        server.createContext("/", ::handle)
        server.start()
    }

    /** Requests named here as "METHOD /path" (say "POST /auth/v1/logout") answer 503, as from a server that is down for them. */
    @Volatile
    var down: Set<String> = emptySet()

    /** Ends the live access tokens of [email]'s user; the refresh tokens stay usable. */
    @Synchronized
    fun endSessions(email: String) {
        accessTokens.values.removeAll { it.str("email") == email.trim().lowercase() }
    }

    private fun handle(exchange: HttpExchange) = exchange.use { ex ->
        val path = ex.requestURI.path.removeSuffix("/")
        val reply = try {
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(this) { route(ex, path, body) }
        } catch (e: IllegalArgumentException) { // bad JSON or a missing field (SerializationException is one)
            failure(path, 400, e)
        } catch (e: Exception) {
            failure(path, 500, e)
        }
        val bytes = reply.body?.toString()?.encodeToByteArray() ?: ByteArray(0)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, path: String, body: String): Reply {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val (name, value) = (it.split('=', limit = 2) + "").map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
            name to value
        }
        val post = ex.requestMethod == "POST"
        if ("${ex.requestMethod} $path" in down) return failure(path, 503, IllegalStateException("Service unavailable"))
        return when {
            path.startsWith("/rest/v1/") -> rest(ex, path.removePrefix("/rest/v1/"), query, body)
            post && path == "/auth/v1/signup" -> signUp(parseObject(body))
            post && path == "/auth/v1/token" -> token(query.toMap()["grant_type"], parseObject(body))
            // Logout only drops the presented access token and leaves every refresh token usable,
            // unlike real GoTrue logout, which revokes the session's refresh tokens.
            post && path == "/auth/v1/logout" -> Reply(204).also { accessTokens.remove(bearer(ex)) }
            else -> authError(404, "not_found", "No such endpoint: ${ex.requestMethod} $path")
        }
    }

    private fun signUp(body: JsonObject): Reply {
        val email = body.need("email").trim().lowercase()
        val password = body.need("password")
        if (password.length < 6) {
            val reasons = buildJsonObject { putJsonArray("reasons") { add("length") } }
            val msg = "Password should be at least 6 characters."
            return authError(422, "weak_password", msg, "weak_password" to reasons)
        }
        if (email in accounts) return authError(422, "user_already_exists", "User already registered")
        val now = Instant.now().toString()
        val user = buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("aud", "authenticated")
            put("role", "authenticated")
            put("email", email)
            put("email_confirmed_at", now)
            put("created_at", now)
            put("updated_at", now)
            putJsonObject("app_metadata") {
                put("provider", "email")
                putJsonArray("providers") { add("email") }
            }
            putJsonObject("user_metadata") {}
        }
        accounts[email] = Account(user, password)
        return Reply(200, user)
    }

    private fun token(grantType: String?, body: JsonObject): Reply = when (grantType) {
        "password" -> accounts[body.need("email").trim().lowercase()]
            ?.takeIf { it.password == body.need("password") }
            ?.let { session(it.user) }
            ?: authError(400, "invalid_credentials", "Invalid login credentials")
        "refresh_token" -> {
            val token = body.need("refresh_token")
            val now = System.currentTimeMillis() // a used token stays valid 10 s: the client may post it twice
            refreshTokens[token]?.takeIf { now - refreshFirstUsed.getOrPut(token) { now } <= 10_000 }
                ?.let { session(it) }
                ?: authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        }
        else -> authError(400, "validation_failed", "Unsupported grant_type: $grantType")
    }

    private fun session(user: JsonObject): Reply {
        val now = Instant.now().epochSecond
        val base64 = Base64.getUrlEncoder().withoutPadding()
        fun encode(part: JsonObject) = base64.encodeToString(part.toString().encodeToByteArray())
        val header = buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }
        val claims = buildJsonObject {
            put("sub", user.need("id"))
            put("email", user.need("email"))
            put("exp", now + 3600)
            put("iat", now)
            put("role", "authenticated")
            put("aud", "authenticated")
            put("aal", "aal1")
            put("session_id", UUID.randomUUID().toString())
        }
        // The third JWT part is the encoded word "unsigned", not an HS256 signature made with a
        // secret as on a real Supabase project, so nothing here can verify these tokens; the stub
        // instead knows them only through its own accessTokens map.
        val accessToken = "${encode(header)}.${encode(claims)}.${base64.encodeToString("unsigned".encodeToByteArray())}"
        val refreshToken = UUID.randomUUID().toString()
        accessTokens[accessToken] = user
        refreshTokens[refreshToken] = user
        return Reply(200, buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("expires_at", now + 3600)
            put("refresh_token", refreshToken)
            put("user", user)
        })
    }

    private fun rest(ex: HttpExchange, table: String, query: List<Pair<String, String>>, body: String): Reply {
        // Unlike real PostgREST, which checks the JWT's signature and its exp claim, a token
        // counts only while it is in accessTokens, so it never lapses after the 3600 s it claims;
        // it ends only on logout or endSessions.
        val userId = accessTokens[bearer(ex)]?.need("id") ?: return restError(401, "PGRST303", "JWT expired")
        val key = keys[table] ?: return restError(404, "42P01", "relation \"public.$table\" does not exist")
        val rows = tables.getValue(table)
        // Only eq. filters are applied; any other operator, and select, order or limit parameters,
        // are silently ignored, where real PostgREST honours them.
        val filters = query.filter { it.second.startsWith("eq.") }.map { it.first to it.second.removePrefix("eq.") }
        fun matches(row: JsonObject) = row.str("user_id") == userId &&
            filters.all { (column, value) -> (row[column] as? JsonPrimitive)?.content == value }
        // PATCH gets 405 here, though real PostgREST updates rows with it; changes must come as
        // POST upserts.
        return when (ex.requestMethod) {
            "GET" -> Reply(200, JsonArray(rows.values.filter(::matches)))
            "DELETE" -> Reply(204).also { rows.values.removeAll(::matches) }
            "POST" -> upsert(table, key, userId, ex.requestHeaders["Prefer"].orEmpty().joinToString(","), body)
            else -> restError(405, "PGRST117", "Unsupported HTTP method: ${ex.requestMethod}")
        }
    }

    private fun upsert(table: String, key: String, userId: String, prefer: String, body: String): Reply {
        val input = when (val json = Json.parseToJsonElement(body)) {
            is JsonArray -> json.map { it.jsonObject }
            else -> listOf(json.jsonObject)
        }
        val rows = tables.getValue(table)
        val forbidden = restError(403, "42501", "new row violates row-level security policy for table \"$table\"")
        val written = LinkedHashMap<String, JsonObject>()
        for (row in input) {
            val id = row.need(key)
            val old = written[id] ?: rows[id]
            written[id] = when {
                row.str("user_id") != userId || (old != null && old.str("user_id") != userId) -> return forbidden
                old == null -> row
                "resolution=merge-duplicates" in prefer -> JsonObject(old + row)
                "resolution=ignore-duplicates" in prefer -> continue
                else -> return restError(409, "23505",
                    "duplicate key value violates unique constraint \"${table}_pkey\"")
            }
        }
        rows.putAll(written)
        return Reply(201, JsonArray(written.values.toList()).takeIf { "return=representation" in prefer })
    }

    private fun parseObject(body: String) = Json.parseToJsonElement(body).jsonObject

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun failure(path: String, status: Int, e: Exception): Reply {
        val message = e.message ?: e.toString()
        return if (path.startsWith("/rest/")) restError(status, if (status == 400) "PGRST102" else "XX000", message)
        else authError(status, if (status == 400) "bad_json" else "unexpected_failure", message)
    }

    private fun authError(status: Int, code: String, msg: String, vararg extra: Pair<String, JsonElement>) =
        Reply(status, JsonObject(mapOf("code" to JsonPrimitive(status), "error_code" to JsonPrimitive(code),
            "msg" to JsonPrimitive(msg)) + extra))

    private fun restError(status: Int, code: String, message: String) = Reply(status, buildJsonObject {
        put("code", code)
        put("details", JsonNull)
        put("hint", JsonNull)
        put("message", message)
    })

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.need(key: String) = requireNotNull(str(key)) { "Missing \"$key\"" }
}
