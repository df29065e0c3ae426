/*
 * Posts one high-importance notification per server item and reports whether it was actually
 * posted, which the pollers use to decide what to acknowledge. Each show call first creates or
 * refreshes the channel, checks the runtime permission on Android 13+, and builds a tap intent
 * that opens MainActivity with the item's link turned into an absolute URL.
 */
package su.lorbelix.amosteel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PushNotifier {
    const val CHANNEL_ID = ""
    const val EXTRA_DEEP_LINK = "amo_deep_link"

    /**
     * Creating a channel whose id already exists does not reset settings the user changed, so this
     * can run before every notification.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.push_channel_desc)
            enableVibration(true)
            setShowBadge(true)
            setSound(
                android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    fun show(context: Context, id: Int, title: String, body: String, link: String?): Boolean {
        ensureChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Without POST_NOTIFICATIONS nothing is posted, and false tells the caller not to
                // acknowledge the item.
                return false
            }
        }
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!link.isNullOrBlank()) {
                // Относительные ссылки достраиваются до адреса кабинета
                val url = when {
                    // Branch order matters. "/admin/x" becomes siteRoot()+"/admin/x",
                    // "?page=orders" becomes siteRoot()+"/admin/?page=orders", and a bare "orders"
                    // becomes siteRoot()+"/admin/index.php?page=orders".
                    link.startsWith("http://") || link.startsWith("https://") -> link
                    link.startsWith("admin/") || link.startsWith("/admin/") ->
                        MobileApi.siteRoot() + "/" + link.trimStart('/')
                    link.startsWith("index.php") || link.startsWith("?page=") || link.contains("page=") ->
                        MobileApi.siteRoot() + "/admin/" + link.trimStart('/')
                    else -> MobileApi.siteRoot() + "/admin/index.php?page=" + link.trimStart('/')
                }
                data = android.net.Uri.parse(url)
                putExtra(EXTRA_DEEP_LINK, url)
            }
        }
        // The item id is the request code, so each notification gets its own PendingIntent and one
        // item's link does not overwrite another's; a repeated id updates the extras.
        val pi = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_gear)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .build()
        return try {
            // notify with an existing id replaces that item's earlier notification; a
            // SecurityException counts as not shown.
            NotificationManagerCompat.from(context).notify(id, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
