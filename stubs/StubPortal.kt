/*
 * STAND-IN: the factory portal, which this project cannot have. A small working replacement of the
 * endpoints the app calls, with real state kept in memory: users with roles and passwords, sessions
 * from its sign-in, API tokens per user and device, a push journal with acks per device, received
 * production facts, a scan catalogue, tablet PINs and the app's latest release with its APK.
 * The tests start it in-process; the README's start runs the same code.
 */
package stubportal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class StubPortal(port: Int) {
    class User(
        val id: Int,
        val login: String,
        val password: String,
        val name: String,
        val role: String,
        val profile: String,
        val home: String,
        val menu: JSONArray,
    )

    class PushItem(val id: Int, val userId: Int, val title: String, val body: String, val link: String?)
    class Release(val versionCode: Int, val versionName: String, val changelog: String, var apk: ByteArray?)

    val users = mutableListOf(
        User(
            1, "director", "steel-2026", "Анна Соколова", "Директор", "admin", "admin/index.php?page=dashboard",
            JSONArray()
                .put(navItem("home", "Главная", "admin/index.php?page=dashboard"))
                .put(
                    navItem("monitoring_group", "Мониторинг", null).put(
                        "children",
                        JSONArray()
                            .put(navItem("monitoring", "Мониторинг", "admin/index.php?page=monitoring"))
                            .put(navItem("data_export", "Выгрузка данных", "admin/index.php?page=data_export"))
                    )
                )
                .put(navItem("messages", "Сообщения", "admin/index.php?page=messages"))
                .put(navItem("cabinet", "Кабинет", "admin/index.php?page=profile"))
        ),
        User(2, "operator", "line-7", "Пётр Иванов", "Оператор", "operator", "admin/index.php?page=shift_operators", JSONArray()),
    )

    /** session cookie value -> user id */
    val sessions = mutableMapOf<String, Int>()

    /** API token -> (user id, device id) */
    val tokens = mutableMapOf<String, Pair<Int, String>>()
    val journal = mutableListOf<PushItem>()

    /** device id -> ids of the journal items it acked */
    val acks = mutableMapOf<String, MutableSet<Int>>()
    val facts = mutableListOf<JSONObject>()
    val lines = setOf(1, 2, 3)
    val catalogue = listOf(
        JSONObject().put("code", "PRT-1001").put("name", "Фланец 80").put("kind", "part"),
        JSONObject().put("code", "PRT-1002").put("name", "Фланец 100").put("kind", "part"),
        JSONObject().put("code", "ORD-2207").put("name", "Заказ 2207").put("kind", "order"),
    )

    /** tablet token -> machine id, and the operators' PINs at it */
    val tablets = mutableMapOf("tablet-line-2" to 2)
    val tabletPins = mutableMapOf("4812" to 2)
    var release: Release? = null

    /** The paths asked for, in order. */
    val requests = mutableListOf<String>()

    private val random = SecureRandom()
    private var nextPushId = 1
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                send(ex, 500, JSONObject().put("ok", false).put("error", e.toString()))
            } finally {
                ex.close()
            }
        }
    }

    fun start(): StubPortal = apply { server.start() }
    fun stop() = server.stop(0)

    /** Stub-only: a portal event that adds an item to a user's push journal. */
    @Synchronized
    fun addPush(login: String, title: String, body: String, link: String?): Int {
        val user = users.first { it.login == login }
        journal.add(PushItem(nextPushId, user.id, title, body, link))
        return nextPushId++
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add(path)
        val query = form(ex.requestURI.rawQuery)
        when {
            path == "/login.php" && ex.requestMethod == "POST" -> login(ex, form(ex.requestBody.readBytes().decodeToString()))
            path == "/stub/push" && ex.requestMethod == "POST" -> {
                val body = JSONObject(ex.requestBody.readBytes().decodeToString())
                val id = addPush(body.getString("login"), body.getString("title"), body.optString("body"), body.optString("link", null))
                send(ex, 200, JSONObject().put("ok", true).put("id", id))
            }
            path == "/api/mobile/me.php" -> me(ex)
            path == "/api/mobile/tablet-pin.php" -> tabletPin(ex, JSONObject(ex.requestBody.readBytes().decodeToString()))
            path == "/api/mobile/app-update.php" -> {
                val r = release ?: return send(ex, 404, JSONObject().put("ok", false))
                send(
                    ex, 200, JSONObject().put("ok", true).put("version_code", r.versionCode)
                        .put("version_name", r.versionName).put("changelog", r.changelog)
                        .put("apk_url", "downloads/amosteel-${r.versionCode}.apk")
                )
            }
            path.startsWith("/downloads/") -> {
                val r = release
                val apk = r?.apk?.takeIf { path == "/downloads/amosteel-${r.versionCode}.apk" }
                    ?: return send(ex, 404, JSONObject().put("ok", false))
                send(ex, 200, apk, "application/vnd.android.package-archive")
            }
            path.startsWith("/api/mobile/") -> {
                val user = caller(ex) ?: return send(ex, 401, JSONObject().put("ok", false).put("error", "unauthorized"))
                val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString()) else JSONObject()
                when (path.removePrefix("/api/mobile/")) {
                    "register.php" -> register(ex, user, body)
                    "poll.php" -> poll(ex, user, query["device_id"].orEmpty())
                    "ack.php" -> {
                        val ids = body.getJSONArray("ids")
                        val acked = acks.getOrPut(body.getString("device_id")) { mutableSetOf() }
                        for (i in 0 until ids.length()) acked.add(ids.getInt(i))
                        send(ex, 200, JSONObject().put("ok", true))
                    }
                    "fact-sync.php" -> factSync(ex, user, body)
                    "scan.php" -> {
                        val code = query["code"].orEmpty().trim()
                        if (code.isEmpty()) return send(ex, 400, JSONObject().put("ok", false).put("error", "empty code"))
                        val items = JSONArray()
                        catalogue.filter { it.getString("code").contains(code, ignoreCase = true) }.forEach { items.put(it) }
                        send(ex, 200, JSONObject().put("ok", true).put("items", items))
                    }
                    else -> send(ex, 404, JSONObject().put("ok", false))
                }
            }
            else -> send(ex, 404, JSONObject().put("ok", false))
        }
    }

    /** The sign-in form of the portal's page: sets the session cookie and sends the user home. */
    private fun login(ex: HttpExchange, form: Map<String, String>) {
        val user = users.firstOrNull { it.login == form["login"] && it.password == form["password"] }
            ?: return send(ex, 403, JSONObject().put("ok", false).put("error", "bad credentials"))
        val session = newSecret(16)
        sessions[session] = user.id
        ex.responseHeaders.add("Set-Cookie", "AMOSESSID=$session; Path=/; HttpOnly")
        ex.responseHeaders.set("Location", "/${user.home}")
        ex.sendResponseHeaders(302, -1)
    }

    private fun me(ex: HttpExchange) {
        val user = sessionUser(ex) ?: return send(ex, 401, JSONObject().put("ok", false).put("authenticated", false))
        send(
            ex, 200, JSONObject().put("ok", true).put("authenticated", true)
                .put("profile", user.profile).put("home", user.home)
                .put("user", JSONObject().put("id", user.id).put("name", user.name).put("role", user.role))
                .put("menu", user.menu)
        )
    }

    private fun register(ex: HttpExchange, user: User, body: JSONObject) {
        val device = body.optString("device_id")
        if (device.isBlank()) return send(ex, 422, JSONObject().put("ok", false).put("error", "device_id required"))
        // One token per user and device: registering again gives the same one.
        val token = tokens.entries.firstOrNull { it.value == user.id to device }?.key
            ?: newSecret(32).also { tokens[it] = user.id to device }
        send(ex, 200, JSONObject().put("ok", true).put("api_token", token).put("user_id", user.id))
    }

    private fun poll(ex: HttpExchange, user: User, device: String) {
        val acked = acks[device].orEmpty()
        val items = JSONArray()
        journal.filter { it.userId == user.id && it.id !in acked }.forEach {
            items.put(JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("link", it.link ?: JSONObject.NULL))
        }
        send(ex, 200, JSONObject().put("ok", true).put("items", items))
    }

    private fun factSync(ex: HttpExchange, user: User, body: JSONObject) {
        val line = body.optInt("line_id")
        val done = body.optInt("done_qty", -1)
        val scrap = body.optInt("scrap_qty", -1)
        val shift = body.optInt("shift_number")
        if (line !in lines || done < 0 || scrap < 0 || shift !in 1..3) {
            return send(ex, 422, JSONObject().put("ok", false).put("error", "invalid fact"))
        }
        facts.add(JSONObject(body.toString()).put("user_id", user.id))
        send(ex, 200, JSONObject().put("ok", true).put("id", facts.size))
    }

    private fun tabletPin(ex: HttpExchange, body: JSONObject) {
        val machine = tablets[body.optString("token")]
        if (machine == null || tabletPins[body.optString("pin")] != machine) {
            return send(ex, 403, JSONObject().put("ok", false).put("error", "wrong token or pin"))
        }
        send(ex, 200, JSONObject().put("ok", true).put("machine_id", machine).put("session", newSecret(8)))
    }

    /** The signed-in user: a session cookie, or an API token of the device that sends it. */
    private fun caller(ex: HttpExchange): User? {
        sessionUser(ex)?.let { return it }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: ex.requestHeaders.getFirst("X-Amo-Token") ?: return null
        val (userId, device) = tokens[token] ?: return null
        if (ex.requestHeaders.getFirst("X-AMO-Device") != device) return null
        return users.firstOrNull { it.id == userId }
    }

    private fun sessionUser(ex: HttpExchange): User? {
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        val session = cookies.firstOrNull { it.startsWith("AMOSESSID=") }?.removePrefix("AMOSESSID=")
        val id = sessions[session ?: return null] ?: return null
        return users.firstOrNull { it.id == id }
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) =
        send(ex, status, json.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(status, -1)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun newSecret(bytes: Int): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    private fun form(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun navItem(id: String, title: String, url: String?): JSONObject =
        JSONObject().put("id", id).put("title", title).put("url", url ?: JSONObject.NULL)
}
