/*
 * Stand-in for the app's server (api.php), which can't be had here: a small HTTP server on
 * 127.0.0.1 that does the real work of every action ApiClient sends, with its state in memory.
 * E-mail is a host service: each code it "sends" goes to an outbox that the log prints and
 * lastCode returns. Driver accounts (code, PIN, QR token) come from the company's admin panel,
 * which is not part of the app: they are read from driver_accounts.json beside this file, and
 * linkDevice stands in for the admin linking a device to one of them.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(seed: File = File("stubs/driver_accounts.json")) : AutoCloseable {

    private class Account(
        var name: String,
        val email: String,
        var role: String,
        val driverCode: String = "",
        val pin: String = "",
        val qrToken: String = ""
    ) {
        val id = UUID.randomUUID().toString()
        var password: String? = null
        var verified = false
        var drivers = JSONArray()
        var settings = JSONObject()

        fun user(): JSONObject = JSONObject().put("id", id).put("name", name).put("email", email)
            .put("role", role).put("driver_code", driverCode)
    }

    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Account>()
    private val linkedDevices = mutableMapOf<String, Account>()

    /** Every e-mail the server "sent", as (address, code). */
    val outbox = mutableListOf<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/api.php"

    init {
        val seeded = JSONArray(seed.readText())
        for (i in 0 until seeded.length()) {
            val d = seeded.getJSONObject(i)
            accounts += Account(d.getString("name"), "", "driver", d.getString("driver_code"), d.getString("pin"), d.getString("qr_token"))
                .apply { verified = true }
        }
        server.createContext("/api.php") { exchange -> respond(exchange) }
    }

    fun start(): ApiServer = apply { server.start() }

    override fun close() = server.stop(0)

    /** The last code e-mailed to the address. */
    fun lastCode(email: String): String = synchronized(this) { outbox.last { it.first == email }.second }

    /** What the admin panel does: links a device to the driver account with this code. */
    fun linkDevice(deviceUUID: String, driverCode: String) = synchronized(this) {
        linkedDevices[deviceUUID] = accounts.first { it.driverCode == driverCode }
    }

    private fun respond(exchange: HttpExchange) {
        val answer = try {
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            synchronized(this) { handle(body.optString("action"), body) }
        } catch (e: Exception) {
            fail(e.message ?: "Bad request")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(action: String, body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val account = accounts.firstOrNull { email.isNotBlank() && it.email == email }
        return when (action) {
            "login_password" -> when {
                account?.password == null || account.password != body.optString("password") -> fail("Invalid email or password")
                !account.verified -> fail("Email not verified")
                else -> session(account)
            }
            "register" -> {
                if (account?.password != null) return fail("Email already registered")
                val pending = account ?: Account("", email, "driver").also { accounts += it }
                pending.name = body.optString("name", pending.name)
                pending.role = body.optString("role", pending.role)
                sendCode(email)
            }
            "verify" -> {
                if (account == null || codes[email] != body.optString("code")) return fail("Invalid code")
                codes.remove(email)
                account.verified = true
                ok()
            }
            "register_password" -> {
                if (account == null || !account.verified) return fail("Email not verified")
                account.password = body.optString("password")
                account.name = body.optString("name", account.name)
                account.role = body.optString("role", account.role)
                session(account)
            }
            "request_password_reset" -> if (account == null) fail("No account with this email") else sendCode(email)
            "reset_password" -> {
                if (account == null || codes[email] != body.optString("code")) return fail("Invalid code")
                codes.remove(email)
                account.password = body.optString("new_password")
                account.verified = true
                session(account)
            }
            "sync_data" -> {
                val owner = tokens[body.optString("token")] ?: return fail("Invalid token")
                owner.drivers = JSONArray(body.optString("drivers", "[]"))
                owner.settings = JSONObject(body.optString("settings", "{}"))
                ok()
            }
            "get_data" -> {
                val owner = tokens[body.optString("token")] ?: return fail("Invalid token")
                ok().put("drivers", owner.drivers).put("settings", owner.settings)
            }
            "get_shared_driver" -> {
                val id = body.optString("driver_id")
                val driver = accounts.asSequence()
                    .flatMap { a -> (0 until a.drivers.length()).asSequence().map { a.drivers.getJSONObject(it) } }
                    .firstOrNull { it.optString("id") == id }
                if (driver == null) fail("Driver not found") else ok().put("driver", driver)
            }
            "driver_pin_login" -> {
                val driver = accounts.firstOrNull {
                    it.driverCode.isNotBlank() && it.driverCode == body.optString("driver_code") && it.pin == body.optString("pin")
                }
                if (driver == null) fail("Invalid driver code or PIN") else session(driver)
            }
            "driver_qr_login" -> {
                val driver = accounts.firstOrNull { it.qrToken.isNotBlank() && it.qrToken == body.optString("qr_token") }
                if (driver == null) fail("Invalid QR code") else session(driver)
            }
            "check_device_status" -> ok().put("linked", linkedDevices.containsKey(body.optString("device_uuid")))
            "driver_auto_login" -> {
                val driver = linkedDevices[body.optString("device_uuid")] ?: return fail("Device not linked")
                session(driver)
            }
            else -> fail("Unknown action")
        }
    }

    private fun sendCode(email: String): JSONObject {
        val code = Random.nextInt(100000, 1000000).toString()
        codes[email] = code
        outbox += email to code
        println("[ApiServer] e-mail to $email: your code is $code")
        return ok()
    }

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return ok().put("token", token).put("user", account.user())
    }

    private fun ok() = JSONObject().put("success", true)

    private fun fail(error: String) = JSONObject().put("success", false).put("error", error)
}
