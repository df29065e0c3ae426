/*
 * Decides whether the app may post notifications and drives the setup that runs after login.
 * ensureAfterLogin creates the channel and may launch the POST_NOTIFICATIONS request at most once
 * per 24 hours. It then marks the flow done and starts the alarm and WorkManager pollers without
 * waiting for the dialog; onNotificationPermissionResult runs that finish step again, re-arming
 * the same alarm and unique work. The other helpers open system settings screens and report
 * whether the push channel was switched off.
 */
package su.lorbelix.amosteel

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import android.app.NotificationManager
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

object PushPermissionHelper {

    private const val PREFS = "amo_push_perms"
    private const val KEY_FLOW_DONE = "flow_done_v2"
    private const val KEY_NOTIFY_ASKED = "notify_asked_at"

    /**
     * On Android 13+ the runtime permission is checked first; below that, or once it is granted,
     * the app-level notification switch decides. Any exception reads as not granted.
     */
    fun notificationsGranted(context: Context): Boolean = try {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED -> false
            else -> NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    } catch (_: Exception) {
        false
    }

    fun allReady(context: Context): Boolean = notificationsGranted(context)

    /**
     * Requires a live activity that is at least RESUMED; lifecycle errors count as not ready.
     */
    private fun canShowUi(activity: AppCompatActivity): Boolean {
        if (activity.isFinishing) return false
        if (activity.isDestroyed) return false
        return try {
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        } catch (_: Exception) {
            false
        }
    }

    /** Первый вход в кабинет. */
    fun ensureAfterLogin(
        activity: AppCompatActivity,
        askNotifications: ActivityResultLauncher<String>
    ) {
        if (!canShowUi(activity)) return
        try {
            PushNotifier.ensureChannel(activity)
        } catch (_: Exception) {}

        if (!notificationsGranted(activity)) {
            requestNotificationsSilent(activity, askNotifications)
        }

        // This runs even without permission, so polling starts at once; items stay unacknowledged
        // until notifications can be posted.
        finishPushSetup(activity)
    }

    /** Ответ на запрос разрешения: в любом случае завершает настройку PUSH. */
    fun onNotificationPermissionResult(activity: AppCompatActivity, granted: Boolean, askNotifications: ActivityResultLauncher<String>) {
        finishPushSetup(activity)
    }

    private fun finishPushSetup(activity: AppCompatActivity) {
        try {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FLOW_DONE, true)
                .apply()
            PushAlarmReceiver.schedule(activity)
            PushPollWorker.schedule(activity)
        } catch (_: Exception) {}
    }

    /** Не более раза в сутки. */
    private fun requestNotificationsSilent(
        activity: AppCompatActivity,
        askNotifications: ActivityResultLauncher<String>
    ) {
        if (!canShowUi(activity)) return
        // Below Android 13 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        try {
            val last = prefs.getLong(KEY_NOTIFY_ASKED, 0L)
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a request made 10 hours ago blocks a new
            // one. A stored 0 means the request has never been made.
            if (last > 0 && System.currentTimeMillis() - last < 24L * 60L * 60L * 1000L) {
                return
            }
            // The timestamp is saved before launching, so a dismissed dialog also counts toward
            // the 24-hour limit.
            prefs.edit().putLong(KEY_NOTIFY_ASKED, System.currentTimeMillis()).apply()
            askNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } catch (_: Exception) {}
    }

    /** Системный экран уведомлений приложения. */
    fun openAppNotificationSettings(context: Context) {
        try {
            val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                // An activity started from a context that is not an activity needs NEW_TASK.
                if (context !is AppCompatActivity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            // If the notification screen cannot be opened, the general app details screen is tried
            // instead.
            openAppDetailsSettings(context)
        }
    }

    fun openAppDetailsSettings(context: Context) {
        try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:" + context.packageName)
                if (context !is AppCompatActivity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        } catch (_: Exception) {}
    }

    fun channelBlocked(context: Context): Boolean {
        return try {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return false
            val ch = nm.getNotificationChannel(PushNotifier.CHANNEL_ID) ?: return false
            // Only a channel set to IMPORTANCE_NONE counts as blocked; a missing manager or
            // channel gives false.
            ch.importance == NotificationManager.IMPORTANCE_NONE
        } catch (_: Exception) {
            false
        }
    }
}
