/*
 * Checks the first page the web view loads: the user's home when signed in, the site root when
 * not, and the linked page for a portal deep link in a VIEW intent.
 */
package su.lorbelix.amosteel

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 1: the app starts on the portal. */
class StartTest : AppTest() {
    @Test
    fun signedInStartLoadsTheUsersHomePage() {
        signIn("operator", "line-7")
        val web = web(launch())
        // The operator's home on the portal is the shift operators page.
        waitFor("home page") { web.lastLoadedUrl?.contains("shift_operators") == true }
        assertEquals(BuildConfig.SITE_URL + "admin/index.php?page=shift_operators", web.lastLoadedUrl)
    }

    @Test
    fun signedOutStartLoadsTheSiteRoot() {
        val web = web(launch())
        waitFor("site root") { web.lastLoadedUrl != null }
        assertEquals(BuildConfig.SITE_URL, web.lastLoadedUrl)
    }

    @Test
    fun signedInDeepLinkOfThePortalOpensThatPage() {
        signIn("operator", "line-7")
        val link = BuildConfig.SITE_URL + "admin/index.php?page=incidents&id=4"
        val web = web(launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        waitFor("deep link") { web.lastLoadedUrl == link }
    }
}
