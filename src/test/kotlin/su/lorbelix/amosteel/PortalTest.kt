package su.lorbelix.amosteel

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 12 to 14: production facts, code scans and tablet PINs, through the page's bridge. */
class PortalTest : AppTest() {
    private fun signedInBridge(): MainActivity.WebAppBridge {
        signIn("operator", "line-7")
        val activity = launch()
        waitFor("registration") { ApiTokenStore.get(app) != null }
        settle()
        return web(activity).getJavascriptInterface("") as MainActivity.WebAppBridge
    }

    @Test
    fun queuedFactsReachThePortalAndARefusedOneStaysQueued() {
        val bridge = signedInBridge()
        bridge.enqueueFact(1, 120, 3, 2)
        bridge.enqueueFact(9, 10, 0, 1)
        assertEquals(1, bridge.flushFactQueue())
        val fact = portal.facts.single()
        assertEquals(listOf(1, 120, 3, 2), listOf("line_id", "done_qty", "scrap_qty", "shift_number").map { fact.getInt(it) })
        assertEquals(1, OfflineFactQueue.size(app))

        // The poll flushes the queue first.
        bridge.enqueueFact(2, 80, 0, 1)
        advance(3_000)
        waitFor("the poll's flush") { portal.facts.size == 2 && OfflineFactQueue.size(app) == 1 }
    }

    @Test
    fun aScanGivesThePortalsMatchesOrAnEmptyArray() {
        val bridge = signedInBridge()
        val found = JSONArray(bridge.scan("prt-10"))
        assertEquals(listOf("PRT-1001", "PRT-1002"), (0 until found.length()).map { found.getJSONObject(it).getString("code") })
        assertEquals("[]", bridge.scan("NOPE-1"))
        assertEquals("[]", bridge.scan(""))
    }

    @Test
    fun aTabletPinIsCheckedByThePortal() {
        assertEquals(2, MobileApi.verifyTabletPin("tablet-line-2", "4812")!!.getInt("machine_id"))
        assertNull(MobileApi.verifyTabletPin("tablet-line-2", "0000"))
    }
}
