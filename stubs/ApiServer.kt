// Stand-in for the app's API server (a Laravel app, not to be had here): serves the four calls of
// DorlavanApi on 127.0.0.1 through OkHttp's MockWebServer, for the accounts of a text file (a line
// each: email,password,username,name,plan tier). Each sign-in issues a fresh token.
package com.dorlavan.app.stubs

import com.dorlavan.app.core.Config
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(file: File) : Closeable {
    class Account(val id: Long, val email: String, val password: String, val username: String, val name: String, val tier: String)

    private val accounts = file.readLines().filter { it.isNotBlank() }.mapIndexed { i, line ->
        val f = line.split(",").map { it.trim() }
        Account(i + 1L, f[0], f[1], f[2], f[3], f[4])
    }
    private val tokens = ConcurrentHashMap<String, Account>()

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Forgets a token, as signing out on another device or an expiry would. */
    fun revoke(token: String) { tokens.remove(token) }

    private fun answer(req: RecordedRequest): MockResponse {
        val user = req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        return when ("${req.method} ${req.path}") {
            "POST /api/v1/auth/login" -> {
                val body = JSONObject(req.body.readUtf8())
                val email = body.optString("email")
                val password = body.optString("password")
                if (email.isEmpty() || password.isEmpty()) error(422, "The email and password fields are required")
                else signIn(accounts.find { it.email == email && it.password == password }, "Invalid credentials")
            }
            "POST /api/v1/auth/google" -> {
                val claims = runCatching {
                    val idToken = JSONObject(req.body.readUtf8()).getString("id_token")
                    JSONObject(String(Base64.getUrlDecoder().decode(idToken.split(".")[1])))
                }.getOrNull()
                when {
                    claims == null -> error(422, "The id token field is required")
                    claims.optString("aud") != Config.googleWebClientId -> error(401, "Invalid Google token")
                    else -> signIn(accounts.find { it.email == claims.optString("email") }, "No account for this Google user")
                }
            }
            "GET /api/v1/me" -> if (user == null) error(401, "Unauthenticated") else json(JSONObject()
                .put("id", user.id).put("name", user.name).put("username", user.username).put("avatar_url", JSONObject.NULL)
                .put("plan", JSONObject().put("tier", user.tier).put("name", user.tier.replaceFirstChar { it.uppercase() }))
                .put("features", JSONObject()))
            "POST /api/v1/realtime/token" -> if (user == null) error(401, "Unauthenticated") else json(JSONObject()
                .put("token", UUID.randomUUID().toString())
                .put("expires_at", Instant.now().plusSeconds(3600).toString())
                .put("channels", JSONArray().put("user.${user.id}")))
            else -> error(404, "Not found")
        }
    }

    private fun signIn(account: Account?, refusal: String): MockResponse {
        account ?: return error(401, refusal)
        val token = UUID.randomUUID().toString().also { tokens[it] = account }
        return json(JSONObject().put("token", token)
            .put("user", JSONObject().put("id", account.id).put("username", account.username).put("name", account.name)))
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(JSONObject().put("message", message)).setStatus("HTTP/1.1 $code $message")

    override fun close() = server.shutdown()
}
