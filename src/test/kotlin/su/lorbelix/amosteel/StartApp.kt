/*
 * Runs the app as a launcher would, signed in with the login and password from system properties.
 * It waits for the first session check and for a notification from the first poll. It then prints
 * the header, tabs, page and notifications, and draws the window into target/screen.png at the
 * size the Config qualifiers set.
 */
package su.lorbelix.amosteel

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: the stub portal, then the app on Robolectric as a launcher starts
 * it, a user signed in on the portal's page, and what the screen then holds, printed and saved as
 * target/screen.png. `-Dlogin=operator -Dpassword=line-7` signs in as the other user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val login = System.getProperty("login", "director")
        signIn(login, System.getProperty("password", "steel-2026"))
        // A push is queued before launch so the first poll has an item to show.
        portal.addPush(login, "Смена 2 закрыта", "Итоги смены готовы в кабинете", "index.php?page=dashboard")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = launch(launcher)
        waitFor("the first session check") { ApiTokenStore.get(app) != null && web(activity).lastLoadedUrl != null }
        advance(3_000)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notification on the app's push channel shows that the first poll has been handled.
        waitFor("the first poll") { manager.allNotifications.any { it.channelId == PushNotifier.CHANNEL_ID } }
        advance(1_000)

        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        println("header: " + activity.findViewById<TextView>(R.id.headerTitle).text + " | " + activity.findViewById<TextView>(R.id.headerRole).text)
        println("tabs: " + (0 until nav.menu.size()).joinToString(", ") { nav.menu.getItem(it).title })
        println("page: " + web(activity).lastLoadedUrl)
        for (n in manager.allNotifications) {
            println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
        }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; the PNG path below is relative to the
        // working directory.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }
}
