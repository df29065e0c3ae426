/*
 * Drives the activity through sign-in and sign-out against the portal and checks the bottom tabs,
 * the group's submenu sheet, the loaded page, device registration and what sign-out undoes. Each
 * test signs in with a portal login, launches, waits for the tabs or the token, then moves the
 * clock with advance. It reads back views, the web view's last URL and Robolectric shadows.
 */
package su.lorbelix.amosteel

import android.app.AlarmManager
import android.view.View
import android.webkit.CookieManager
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 2 (session, tabs, submenu) and job 9 (device registration). */
class SessionTest : AppTest() {
    private fun tabs(activity: MainActivity): BottomNavigationView = activity.findViewById(R.id.bottomNav)

    /** Signs in as [login], starts the app and waits for its tabs. */
    private fun withTabs(login: String, password: String): Pair<MainActivity, BottomNavigationView> {
        signIn(login, password)
        val activity = launch()
        val nav = tabs(activity)
        // The menu fills asynchronously, so the wait holds until at least one tab exists, then
        // pending work is settled.
        waitFor("tabs") { nav.menu.size() > 0 }
        settle()
        return activity to nav
    }

    private fun titles(nav: BottomNavigationView) = (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() }

    @Test
    fun serverMenuGivesTabsAndAGroupOpensItsSubmenu() {
        val (activity, nav) = withTabs("director", "steel-2026")
        assertEquals(listOf("Главная", "Мониторинг", "Сообщения", "Кабинет"), titles(nav))
        assertEquals("Директор", activity.findViewById<TextView>(R.id.headerRole).text.toString())
        advance(500)
        assertEquals(View.VISIBLE, nav.visibility)

        // Tab 1 is the director's group with two children, so selecting it opens a sheet with two
        // rows. Row 1 is the data export child, which loads its URL.
        nav.selectedItemId = nav.menu.getItem(1).itemId
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val list = sheet.findViewById<LinearLayout>(R.id.sheetList)!!
        assertEquals("Мониторинг", sheet.findViewById<TextView>(R.id.sheetTitle)!!.text.toString())
        assertEquals(2, list.childCount)
        list.getChildAt(1).performClick()
        advance(500)
        assertEquals(BuildConfig.SITE_URL + "admin/index.php?page=data_export", web(activity).lastLoadedUrl)

        // Tab 2 has its own url and no children, so it loads directly without a sheet.
        nav.selectedItemId = nav.menu.getItem(2).itemId
        advance(500)
        assertEquals(BuildConfig.SITE_URL + "admin/index.php?page=messages", web(activity).lastLoadedUrl)
    }

    @Test
    fun theTabOfTheCurrentPageIsSelected() {
        val (activity, nav) = withTabs("director", "steel-2026")
        // The monitoring page is a child of the group, so the group's tab at index 1 is expected
        // to be selected; the web view argument is null here.
        web(activity).webViewClient.onPageFinished(null, BuildConfig.SITE_URL + "admin/index.php?page=monitoring")
        assertEquals(nav.menu.getItem(1).itemId, nav.selectedItemId)
    }

    @Test
    fun withoutAServerMenuTheRolesFallbackMenuIsShown() {
        // The operator's server menu is empty, so these four titles come from the app's fallback
        // for the role.
        val (_, nav) = withTabs("operator", "line-7")
        assertEquals(listOf("Главная", "Сменное задание", "Инциденты", "Кабинет"), titles(nav))
    }

    @Test
    fun signInRegistersTheDeviceAndTheTokenAlonePolls() {
        signIn("operator", "line-7")
        launch()
        waitFor("registration") { ApiTokenStore.get(app) != null }
        settle()
        val token = ApiTokenStore.get(app)!!
        // User id 2 is the operator, and the token is bound to this install's device id.
        assertEquals(2 to DeviceIdStore.get(app), portal.tokens[token])

        // Without cookies the poll can only authenticate with the token and the device id the
        // portal checks it against.
        CookieManager.getInstance().removeAllCookies(null)
        val id = portal.addPush("operator", "Простой линии 2", "Линия стоит 10 минут", null)
        assertEquals(listOf(id), MobileApi.poll(app).map { it.id })
    }

    @Test
    fun signingOutHidesTheTabsClearsTheTokenAndStopsPush() {
        val (activity, nav) = withTabs("operator", "line-7")
        waitFor("registration") { ApiTokenStore.get(app) != null }

        // The portal forgets the session, and loading the site root then makes the session check
        // fail. That should undo sign-in: token, tabs, role, realtime service and alarms.
        portal.sessions.clear()
        advance(3_000)
        web(activity).webViewClient.onPageFinished(null, BuildConfig.SITE_URL)
        waitFor("sign-out") { ApiTokenStore.get(app) == null }
        advance(500)
        assertEquals(View.GONE, nav.visibility)
        assertEquals(0, nav.menu.size())
        assertTrue(activity.findViewById<View>(R.id.headerRole).visibility == View.GONE)
        assertEquals(PushRealtimeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
