package su.lorbelix.amosteel

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubportal.StubPortal

/**
 * The app on a device (Robolectric) against the stub portal. Each test does what the device and
 * its user would: start the manifest's providers, have a network, sign in on the portal's page.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var portal: StubPortal
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startDevice() {
        portal = StubPortal(URI(BuildConfig.SITE_URL).port).start()
        startProviders()
        setOnline(true)
        advance(60_000) // the device has been up a while: the app's throttles count from boot
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopPortal() {
        portal.stop()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /**
     * A device starts the manifest's providers before the app: androidx.startup brings up
     * WorkManager. Each test is a new process, so what the last one's left in statics is dropped.
     */
    private fun startProviders() {
        for ((type, name) in listOf(
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance",
        )) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "su.lorbelix.amosteel.androidx-startup")
    }

    /** The device's network, with internet or without (Robolectric's default network has none). */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Signs in on the portal's form as a user would in the WebView, which keeps the session cookie. */
    fun signIn(login: String, password: String) {
        val conn = URL(BuildConfig.SITE_URL + "login.php").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("login=$login&password=$password".toByteArray()) }
        check(conn.responseCode == 302) { "sign-in refused: ${conn.responseCode}" }
        CookieManager.getInstance().setCookie(BuildConfig.SITE_URL, conn.getHeaderField("Set-Cookie").substringBefore(';'))
        conn.disconnect()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    fun web(activity: MainActivity): ShadowWebView = shadowOf(activity.findViewById<WebView>(R.id.webView))

    /** Runs the main looper until [done] holds: the app's coroutines do their I/O on other threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until the app has asked the portal nothing for a while: its session flows are done. */
    fun settle() {
        var seen = -1
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() - since < 300) {
            shadowOf(Looper.getMainLooper()).idle()
            val asked = synchronized(portal) { portal.requests.size }
            if (asked != seen) {
                seen = asked
                since = System.currentTimeMillis()
            }
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of the device's time pass on the main looper (delayed posts, animations). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
