/*
 * Checks in-app updates against the portal's release. A silent check at start sets the header
 * badge. The header button checks again and either offers the release or shows a toast: latest,
 * APK missing, or check failed. The download is followed through Robolectric's DownloadManager
 * shadow and finished by hand, and the install intent is read back.
 */
package su.lorbelix.amosteel

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubportal.StubPortal

/** Job 11: in-app updates from the portal's latest release. */
class UpdateTest : AppTest() {
    private fun badge(activity: MainActivity) = activity.findViewById<View>(R.id.headerUpdateDot).visibility

    /** Starts the app, lets the silent check finish, then presses the header's update button. */
    private fun pressUpdate(): MainActivity {
        val activity = launch()
        // The badge starts hidden, so hidden alone proves nothing; the recorded request shows that
        // the silent check reached the portal.
        waitFor("the silent check") { badge(activity) == View.GONE && silentCheckServed() }
        activity.findViewById<View>(R.id.headerUpdateBtn).performClick()
        return activity
    }

    /**
     * The portal adds to requests under its own lock on its server thread, so the list is read
     * under that same lock.
     */
    private fun silentCheckServed() = synchronized(portal) { "/api/mobile/app-update.php" in portal.requests }

    private fun toastAfterCheck(text: String) = waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun aNewerReleaseShowsTheBadgeDownloadsAndOpensTheInstaller() {
        // Version code 27 is expected to count as newer than the build, while the next test uses
        // the build's own code as equal.
        portal.release = StubPortal.Release(27, "1.8.0", "Сканер кодов на планшетах", "APK".toByteArray())
        val activity = launch()
        waitFor("badge") { badge(activity) == View.VISIBLE }
        activity.findViewById<View>(R.id.headerUpdateBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Сканер кодов на планшетах"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // advance(0) runs posted work; the first activity started is expected to be the
        // unknown-sources setting.
        advance(0)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        val dm = app.getSystemService(DownloadManager::class.java)
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(dm).getRequest(id)
        // The download URL is the site URL plus the apk_url path the portal returns for version
        // 27.
        assertEquals(BuildConfig.SITE_URL + "downloads/amosteel-27.apk", shadowOf(request).uri.toString())
        // The device's DownloadManager finishes the download and says so.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        advance(0)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a FileProvider content URI under updates, named after the version
        // code.
        assertEquals("content://su.lorbelix.amosteel.fileprovider/updates/amosteel-27.apk", install.dataString)
    }

    @Test
    fun theSameVersionIsTheLatest() {
        portal.release = StubPortal.Release(BuildConfig.VERSION_CODE, "1.7.9", "", "APK".toByteArray())
        val activity = pressUpdate()
        toastAfterCheck(app.getString(R.string.update_latest, "1.7.9"))
        assertEquals(View.GONE, badge(activity))
    }

    @Test
    fun aNewerReleaseWithoutItsApkShowsNoBadge() {
        val activity = launch()
        // The silent check is served before any release exists, so it gets 404 and the badge stays
        // hidden; only the pressed check sees the release without an APK.
        waitFor("the silent check, before the release") { silentCheckServed() }
        portal.release = StubPortal.Release(27, "1.8.0", "", null)
        activity.findViewById<View>(R.id.headerUpdateBtn).performClick()
        toastAfterCheck(app.getString(R.string.update_apk_missing))
        assertEquals(View.GONE, badge(activity))
    }

    @Test
    fun aCheckThatFailsSaysSo() {
        // With the portal stopped, every request fails to connect, including the silent check at
        // start.
        portal.stop()
        launch().findViewById<View>(R.id.headerUpdateBtn).performClick()
        toastAfterCheck(app.getString(R.string.update_check_failed))
    }
}
