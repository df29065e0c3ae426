package su.lorbelix.amosteel

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubportal.StubPortal

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var portal: StubPortal

    @Before
    fun setUp() {
        portal = Device.startPortal()
        Device.startProviders()
        Device.setOnline(true)
    }

    @After
    fun tearDown() = portal.stop()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun signedInStartLoadsTheUsersHomePage() {
        Device.signIn("operator", "line-7")
        val activity = launch()
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView))
        Device.waitFor("home page") { web.lastLoadedUrl?.contains("shift_operators") == true }
        assertEquals(BuildConfig.SITE_URL + "admin/index.php?page=shift_operators", web.lastLoadedUrl)
    }

    @Test
    fun signedOutStartLoadsTheSiteRoot() {
        val activity = launch()
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView))
        Device.waitFor("site root") { web.lastLoadedUrl != null }
        assertEquals(BuildConfig.SITE_URL, web.lastLoadedUrl)
    }
}
