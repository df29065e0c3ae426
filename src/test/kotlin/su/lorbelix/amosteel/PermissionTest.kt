package su.lorbelix.amosteel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 10: the notification permission after sign-in. */
class PermissionTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("amo_push_perms", Context.MODE_PRIVATE)

    private fun signedInActivity(): MainActivity {
        val activity = launch()
        waitFor("the session check") { activity.findViewById<View>(R.id.headerRole).visibility == View.VISIBLE }
        settle()
        advance(1_000)
        return activity
    }

    @Test
    fun askedAtMostOnceADayAndEitherAnswerFinishesSetup() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn("operator", "line-7")
        val first = signedInActivity()
        val request = shadowOf(first).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(prefs.getBoolean("flow_done_v2", false))

        assertNull(shadowOf(signedInActivity()).lastRequestedPermission)
        prefs.edit().putLong("notify_asked_at", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit()
        assertEquals(request.requestedPermissions.toList(), shadowOf(signedInActivity()).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun theSettingsHelpersOpenTheSystemScreens() {
        PushPermissionHelper.openAppNotificationSettings(app)
        val notify = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.action)
        assertEquals(app.packageName, notify.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        PushPermissionHelper.openAppDetailsSettings(app)
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:" + app.packageName, details.dataString)
    }
}
