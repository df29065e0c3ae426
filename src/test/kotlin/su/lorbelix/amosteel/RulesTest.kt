/*
 * Checks three rules: how the me.php answer is read, when a refused poll drops the stored API
 * token, and how the offline fact queue keeps refused facts in order when other work overlaps a
 * flush. The first test replaces the portal with a short-lived server that gives a fixed body. The
 * others change the portal's maps, then read back its received facts and the queue's saved JSON.
 */
package su.lorbelix.amosteel

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: the session answer, the token on a refused poll, the fact queue. */
class RulesTest : AppTest() {
    /** A portal that answers me.php with [body], in place of the stub. */
    private fun meAnswers(body: String): MobileApi.MeResponse {
        // The portal is stopped first so the new server can bind the same port, taken from the
        // site URL, and the app's me() call reaches it unchanged.
        portal.stop()
        val server = HttpServer.create(InetSocketAddress("localhost", URI(BuildConfig.SITE_URL).port), 0)
        server.createContext("/api/mobile/me.php") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            return MobileApi.me()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun meNeedsOkAndAuthenticatedAndKeepsItemsWithoutAUrl() {
        assertFalse(meAnswers("""{"ok":true,"user":{"name":"X"}}""").authenticated)
        val me = meAnswers(
            """{"ok":true,"authenticated":true,"menu":[{"id":"g","title":"G","url":null,
               "children":[{"id":"a","title":"A","url":""},{"id":"b","title":"B","url":"admin/b"}]}]}"""
        )
        assertTrue(me.authenticated)
        // The answer has no home field, so home is null. The group with a null url is kept, while
        // its child with an empty url is dropped and only b remains.
        assertNull(me.home)
        assertNull(me.menu.single().url)
        assertEquals(listOf("b"), me.menu.single().children.map { it.id })
    }

    @Test
    fun aRefusedPollClearsTheTokenOnlyWhenItWasTheOnlyCredential() {
        signIn("operator", "line-7")
        assertTrue(MobileApi.registerDevice(app))
        // With both maps cleared the portal refuses the poll, but the app's CookieManager still
        // holds a session cookie, so the token must stay.
        portal.tokens.clear()
        portal.sessions.clear()
        assertTrue(MobileApi.poll(app).isEmpty())
        assertNotNull(ApiTokenStore.get(app))

        // Without cookies the token is the only credential left, so its refusal is expected to
        // clear it.
        CookieManager.getInstance().removeAllCookies(null)
        assertTrue(MobileApi.poll(app).isEmpty())
        assertNull(ApiTokenStore.get(app))
    }

    @Test
    fun theFactQueueKeepsItsFailuresInOrder() {
        signIn("operator", "line-7")
        for (line in listOf(9, 1, 8)) OfflineFactQueue.enqueue(app, line, 10, 1, 1)
        assertEquals(1, OfflineFactQueue.flush(app))
        val left = JSONArray(app.getSharedPreferences("amo_offline_facts", Context.MODE_PRIVATE).getString("queue", null))
        assertEquals(listOf(9, 8), (0 until left.length()).map { left.getJSONObject(it).getInt("line_id") })
        assertEquals(1, portal.facts.single().getInt("line_id"))

        // A fact enqueued while a flush sends stays queued; a second flush, from another thread, waits.
        var second: Thread? = null
        // Wraps app so that the first lookup of the amo_push_auth preferences runs during once.
        // The test treats that lookup as the moment the flush is sending, and done stops it from
        // running again.
        fun flushing(during: () -> Unit) = object : ContextWrapper(app) {
            var done = false
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
                if (name == "amo_push_auth" && !done) during().also { done = true }
                return super.getSharedPreferences(name, mode)
            }
        }
        OfflineFactQueue.flush(flushing { OfflineFactQueue.enqueue(app, 2, 10, 1, 1) })
        assertEquals(3, OfflineFactQueue.size(app))
        OfflineFactQueue.flush(flushing { second = thread { OfflineFactQueue.flush(app) }.also { it.join(1_000) } })
        second!!.join()
        assertEquals(listOf(1, 2), portal.facts.map { it.getInt("line_id") })
        assertEquals(2, OfflineFactQueue.size(app))
    }
}
