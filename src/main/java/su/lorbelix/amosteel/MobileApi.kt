/*
 * Calls the site's mobile JSON endpoints over HttpURLConnection and turns the UTF-8 replies into
 * data classes, lists, JSON objects or success flags. Each request is authorised by applyAuth from
 * three sources: the WebView cookie for the site root, a token from ApiTokenStore and a device id
 * from DeviceIdStore. A login in the web view or a stored token can therefore each authorise a
 * call. registerDevice is the place that saves a token, and poll can clear that token after a 401.
 * Every public call catches exceptions and disconnects in finally, so callers get an empty, false
 * or null result instead of a thrown error, and each call blocks on the network.
 */
package su.lorbelix.amosteel

import android.content.Context
import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own: session state lives in CookieManager, ApiTokenStore and
 * DeviceIdStore, which every request reads fresh.
 */
object MobileApi {

    /**
     * One notification returned by poll; link is null when the server sends it blank or as the
     * text "null".
     */
    data class PushItem(
        val id: Int,
        val title: String,
        val body: String,
        val link: String?
    )

    /**
     * A menu sub-entry; parseMe drops children without a usable url, so url here is never blank.
     */
    data class NavChild(
        val id: String,
        val title: String,
        val url: String
    )

    /**
     * A top-level menu entry whose url is null when blank or "null" in the reply; such items are
     * kept, unlike children.
     */
    data class NavItem(
        val id: String,
        val title: String,
        val url: String?,
        val children: List<NavChild> = emptyList()
    )

    /**
     * Every failure path builds the same unauthenticated value (false, "", three nulls, empty
     * menu), so callers test authenticated rather than the cause.
     */
    data class MeResponse(
        val authenticated: Boolean,
        val profile: String,
        val home: String?,
        val userName: String?,
        val roleName: String?,
        val menu: List<NavItem>
    )

    /**
     * Trailing slashes are stripped so the "/api/..." suffixes below never produce a double slash,
     * e.g. a root ending in "/" yields ".../api/mobile/poll.php".
     */
    fun siteRoot(): String = BuildConfig.SITE_URL.trimEnd('/')

    fun pollUrl(): String = "${siteRoot()}/api/mobile/poll.php"
    fun ackUrl(): String = "${siteRoot()}/api/mobile/ack.php"
    fun registerUrl(): String = "${siteRoot()}/api/mobile/register.php"
    fun meUrl(): String = "${siteRoot()}/api/mobile/me.php"
    fun factSyncUrl(): String = "${siteRoot()}/api/mobile/fact-sync.php"
    fun scanUrl(): String = "${siteRoot()}/api/mobile/scan.php"
    fun tabletPinUrl(): String = "${siteRoot()}/api/mobile/tablet-pin.php"

    /**
     * Null when the WebView holds no cookie for the site root, which poll treats as having no
     * session.
     */
    private fun cookieHeader(): String? =
        CookieManager.getInstance().getCookie(siteRoot())

    /**
     * Each auth header is set only when its value exists; the token goes out twice, as a Bearer
     * Authorization and as X-Amo-Token. With a null context only the cookie can authenticate.
     */
    private fun applyAuth(conn: HttpURLConnection, context: Context?) {
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "AMOSteelPRO/${BuildConfig.VERSION_NAME}")
        conn.setRequestProperty("X-AMO-Client", "AMOSteelPRO/${BuildConfig.VERSION_NAME}")
        cookieHeader()?.let { conn.setRequestProperty("Cookie", it) }
        val token = context?.let { ApiTokenStore.get(it) }
        if (!token.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Amo-Token", token)
        }
        val deviceId = context?.let { DeviceIdStore.get(it) }
        if (!deviceId.isNullOrBlank()) {
            conn.setRequestProperty("X-AMO-Device", deviceId)
        }
    }

    /**
     * Both timeouts are 12 seconds; the request is actually sent when responseCode is first read.
     */
    private fun openGet(url: String, context: Context? = null): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            applyAuth(this, context)
        }

    /**
     * Passes no context, so only the WebView cookie session is sent, not the stored token or
     * device id.
     */
    fun me(): MeResponse {
        val conn = openGet(meUrl())
        return try {
            when (conn.responseCode) {
                401 -> MeResponse(false, "", null, null, null, emptyList())
                200 -> {
                    val body = BufferedReader(
                        InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
                    ).use { it.readText() }
                    // A malformed body throws here and lands in the catch, giving the
                    // unauthenticated result.
                    parseMe(JSONObject(body))
                }
                else -> MeResponse(false, "", null, null, null, emptyList())
            }
        } catch (_: Exception) {
            MeResponse(false, "", null, null, null, emptyList())
        } finally {
            conn.disconnect()
        }
    }

    private fun parseMe(json: JSONObject): MeResponse {
        // Both flags must be true; a reply with ok but authenticated false counts as logged out.
        if (!json.optBoolean("ok", false) || !json.optBoolean("authenticated", false)) {
            return MeResponse(false, "", null, null, null, emptyList())
        }
        val user = json.optJSONObject("user")
        val menuArr = json.optJSONArray("menu") ?: JSONArray()
        val menu = mutableListOf<NavItem>()
        for (i in 0 until menuArr.length()) {
            // getJSONObject throws on a non-object entry, which escapes to me() and discards the
            // whole menu as unauthenticated.
            val item = menuArr.getJSONObject(i)
            val childrenArr = item.optJSONArray("children")
            val children = mutableListOf<NavChild>()
            if (childrenArr != null) {
                for (j in 0 until childrenArr.length()) {
                    val child = childrenArr.getJSONObject(j)
                    val url = child.optString("url")
                    // optString gives "" for a missing key and can give the text "null" for a JSON
                    // null, so both are rejected.
                    if (url.isNotBlank() && url != "null") {
                        children.add(NavChild(child.optString("id"), child.optString("title"), url))
                    }
                }
            }
            val rawUrl = item.optString("url").takeIf { it.isNotBlank() && it != "null" }
            menu.add(
                NavItem(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    url = rawUrl,
                    children = children
                )
            )
        }
        return MeResponse(
            authenticated = true,
            profile = json.optString("profile"),
            home = json.optString("home").takeIf { it.isNotBlank() },
            userName = user?.optString("name"),
            roleName = user?.optString("role"),
            menu = menu
        )
    }

    /**
     * Returns an empty list both when there is nothing new and on any failure, so callers cannot
     * tell the two apart.
     */
    fun poll(context: Context): List<PushItem> {
        val deviceId = DeviceIdStore.get(context)
        val token = ApiTokenStore.get(context)
        val hasSession = !cookieHeader().isNullOrBlank()
        // With neither a cookie nor a token the request is skipped entirely.
        if (!hasSession && token.isNullOrBlank()) return emptyList()
        val url = "${pollUrl()}?device_id=$deviceId"
        val conn = openGet(url, context)
        return try {
            when (conn.responseCode) {
                401 -> {
                    // The cookie is re-read here; the token is cleared only if one exists and no
                    // cookie was present, so a 401 during a cookie session keeps the token.
                    if (!token.isNullOrBlank() && cookieHeader().isNullOrBlank()) {
                        ApiTokenStore.clear(context)
                    }
                    emptyList()
                }
                200 -> {
                    val body = BufferedReader(
                        InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
                    ).use { it.readText() }
                    val json = JSONObject(body)
                    // Returning from inside try still runs finally, so the connection is
                    // disconnected.
                    if (!json.optBoolean("ok", false)) return emptyList()
                    val arr = json.optJSONArray("items") ?: return emptyList()
                    buildList {
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            add(
                                PushItem(
                                    id = o.optInt("id"),
                                    title = o.optString("title"),
                                    body = o.optString("body"),
                                    link = o.optString("link").takeIf { it.isNotBlank() && it != "null" }
                                )
                            )
                        }
                    }
                }
                else -> emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any 2xx counts as acknowledged; the response body is never read.
     */
    fun ack(context: Context, ids: List<Int>): Boolean {
        // Nothing to acknowledge, so no request is made and the call reports success.
        if (ids.isEmpty()) return true
        val deviceId = DeviceIdStore.get(context)
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("ids", JSONArray(ids))
            .toString()
        val conn = (URL(ackUrl()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            applyAuth(this, context)
        }
        return try {
            // Writing and closing the body sends the request before responseCode reads the reply.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }
            conn.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns true for any 2xx reply with ok true, even when no token comes back.
     */
    fun registerDevice(context: Context): Boolean {
        val deviceId = DeviceIdStore.get(context)
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("platform", "android")
            .put("app_version", BuildConfig.VERSION_NAME)
            .toString()
        val conn = (URL(registerUrl()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            applyAuth(this, context)
        }
        return try {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }
            if (conn.responseCode !in 200..299) return false
            val body = BufferedReader(
                InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
            ).use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) return false
            val apiToken = json.optString("api_token").trim()
            // A token is saved only when its trimmed length is at least 32, together with user_id
            // (0 if absent), and only then is PushRealtimeService started.
            if (apiToken.length >= 32) {
                ApiTokenStore.save(context, apiToken, json.optInt("user_id"))
                PushRealtimeService.start(context)
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Success needs both a 2xx status and ok true in the body; shiftNumber defaults to 1.
     */
    fun syncFact(
        context: Context,
        lineId: Int,
        doneQty: Int,
        scrapQty: Int,
        shiftNumber: Int = 1
    ): Boolean {
        val payload = JSONObject()
            .put("line_id", lineId)
            .put("done_qty", doneQty)
            .put("scrap_qty", scrapQty)
            .put("shift_number", shiftNumber)
            .toString()
        val conn = (URL(factSyncUrl()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            applyAuth(this, context)
        }
        return try {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }
            if (conn.responseCode !in 200..299) return false
            val body = BufferedReader(
                InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
            ).use { it.readText() }
            JSONObject(body).optBoolean("ok", false)
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The code is URL-encoded as UTF-8 so characters such as spaces or "&" cannot break the query.
     */
    fun scanCode(context: Context, code: String): JSONArray {
        val url = "${scanUrl()}?code=${URLEncoder.encode(code, "UTF-8")}"
        val conn = openGet(url, context)
        return try {
            if (conn.responseCode != 200) return JSONArray()
            val body = BufferedReader(
                InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
            ).use { it.readText() }
            val json = JSONObject(body)
            // A non-200 status, ok false, a missing items key and a parse error all yield an empty
            // array.
            if (!json.optBoolean("ok", false)) JSONArray() else json.optJSONArray("items") ?: JSONArray()
        } catch (_: Exception) {
            JSONArray()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Skips applyAuth, so no cookie, stored token or device id is sent; the token and pin in the
     * body carry the authentication, and login is always true.
     */
    fun verifyTabletPin(token: String, pin: String, machineId: Int = 0): JSONObject? {
        val payload = JSONObject()
            .put("token", token)
            .put("pin", pin)
            .put("machine_id", machineId)
            .put("login", true)
            .toString()
        val conn = (URL(tabletPinUrl()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-AMO-Client", "AMOSteelPRO/${BuildConfig.VERSION_NAME}")
        }
        return try {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }
            if (conn.responseCode !in 200..299) return null
            val body = BufferedReader(
                InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
            ).use { it.readText() }
            val json = JSONObject(body)
            // The whole reply object is returned on ok so callers can read any fields the server
            // adds; null means rejection or failure.
            if (json.optBoolean("ok", false)) json else null
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
