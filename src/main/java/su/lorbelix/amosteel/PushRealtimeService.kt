package su.lorbelix.amosteel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground service that keeps push delivery going while an API token is stored: every few
 * seconds it polls the portal's push journal, shows the new items and acks the shown ones, as
 * PushPollWorker does. It stops itself once the token is gone.
 */
class PushRealtimeService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var executor: ExecutorService

    private val tick = object : Runnable {
        override fun run() {
            if (ApiTokenStore.get(this@PushRealtimeService) == null) {
                stopSelf()
                return
            }
            executor.execute { deliver() }
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        executor = Executors.newSingleThreadExecutor()
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.push_service_channel),
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = getString(R.string.push_service_channel_desc) }
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_gear)
            .setContentTitle(getString(R.string.push_service_title))
            .setContentText(getString(R.string.push_service_text))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun deliver() {
        try {
            val items = MobileApi.poll(this)
            val shown = ArrayList<Int>(items.size)
            for (item in items) {
                if (PushNotifier.show(this, item.id, item.title, item.body, item.link)) {
                    shown.add(item.id)
                }
            }
            if (shown.isNotEmpty()) MobileApi.ack(this, shown)
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val CHANNEL_ID = "amo_push_service"
        private const val NOTIFICATION_ID = 71022
        private const val INTERVAL_MS = 15_000L

        /** Runs the service in the foreground, only while an API token is stored. */
        fun start(context: Context) {
            if (ApiTokenStore.get(context) == null) return
            try {
                ContextCompat.startForegroundService(context, Intent(context, PushRealtimeService::class.java))
            } catch (_: Exception) {
                // Android 12+ refuses a foreground start from the background; the worker and the
                // alarm still deliver.
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PushRealtimeService::class.java))
        }
    }
}
