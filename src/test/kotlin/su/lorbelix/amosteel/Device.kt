package su.lorbelix.amosteel

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import androidx.startup.InitializationProvider
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubportal.StubPortal

/** What the device and the user do around the app under Robolectric, against the stub portal. */
object Device {
    /** The stub portal, on this machine at the address the build points BuildConfig.SITE_URL at. */
    fun startPortal(): StubPortal = StubPortal(URI(BuildConfig.SITE_URL).port).start()

    /** A device starts the manifest's providers before the app: androidx.startup brings up WorkManager. */
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "su.lorbelix.amosteel.androidx-startup")
    }

    /** The device's network: with internet (Robolectric's default network has none), or none at all. */
    fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        if (!online) return shadowOf(cm).setActiveNetworkInfo(null)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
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
        val cookie = conn.getHeaderField("Set-Cookie").substringBefore(';')
        CookieManager.getInstance().setCookie(BuildConfig.SITE_URL, cookie)
        conn.disconnect()
    }

    /** Runs the main looper until [done] holds: the app's coroutines do their I/O on other threads. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
