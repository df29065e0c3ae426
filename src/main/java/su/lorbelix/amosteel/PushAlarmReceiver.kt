/*
 * Polls the server from a wake-up alarm that re-arms itself about every 45 seconds while an API
 * token is stored. onReceive moves the work to a background thread under a partial wake lock,
 * shows each polled item through PushNotifier.show and acknowledges only the ids that were posted.
 * Its finally block releases the lock, schedules the next alarm and only then finishes the
 * broadcast. schedule and cancel share one PendingIntent, so re-arming replaces the previous
 * alarm.
 */
package su.lorbelix.amosteel

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

/** Опрос сервера по будильнику; после каждого срабатывания будильник ставится заново. */
class PushAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext
        // With no token the alarm is cancelled and not re-armed, which stops the cycle until
        // schedule is called again.
        if (ApiTokenStore.get(appCtx).isNullOrBlank()) {
            cancel(appCtx)
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns; pending.finish in the finally
        // block ends it.
        val pending = goAsync()
        Thread {
            var wl: PowerManager.WakeLock? = null
            try {
                val pm = appCtx.getSystemService(PowerManager::class.java)
                @Suppress("DEPRECATION")
                wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AMOSteel:PushAlarm")
                // The 20000 ms timeout frees the lock on its own if polling hangs.
                wl?.acquire(20000L)
                val items = MobileApi.poll(appCtx)
                val acked = ArrayList<Int>(items.size)
                for (item in items) {
                    if (PushNotifier.show(appCtx, item.id, item.title, item.body, item.link)) {
                        acked.add(item.id)
                    }
                }
                if (acked.isNotEmpty()) {
                    MobileApi.ack(appCtx, acked)
                }
            } catch (_: Exception) {
            } finally {
                try {
                    if (wl?.isHeld == true) wl?.release()
                } catch (_: Exception) {}
                // The alarm is re-armed on success and failure alike, so one failed poll does not
                // end the cycle.
                schedule(appCtx)
                pending.finish()
            }
        }.start()
    }

    companion object {
        private const val REQ = 71021
        private const val INTERVAL_MS = 45_000L

        private fun pendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, PushAlarmReceiver::class.java)
            // The same request code and intent give the same PendingIntent on every call, which
            // lets cancel remove the alarm that schedule set.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getBroadcast(context, REQ, intent, flags)
        }

        fun schedule(context: Context) {
            val appCtx = context.applicationContext
            if (ApiTokenStore.get(appCtx).isNullOrBlank()) {
                cancel(appCtx)
                return
            }
            val am = appCtx.getSystemService(AlarmManager::class.java) ?: return
            val pi = pendingIntent(appCtx)
            // Example: 1,000,000 ms after boot, the next trigger is 1,045,000; elapsed time
            // ignores wall-clock changes.
            val triggerAt = SystemClock.elapsedRealtime() + INTERVAL_MS
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    @Suppress("DEPRECATION")
                    val canExact = try {
                        am.canScheduleExactAlarms()
                    } catch (_: Exception) {
                        false
                    }
                    if (canExact) {
                        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                    }
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                }
            } catch (_: SecurityException) {
                try {
                    // An exact alarm rejected with SecurityException falls back to the inexact
                    // while-idle variant.
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                } catch (_: Exception) {}
            } catch (_: Exception) {
                // Any other error falls back to a plain set, which the system may defer while the
                // device is idle.
                try {
                    @Suppress("DEPRECATION")
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                } catch (_: Exception) {}
            }
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            try {
                am.cancel(pendingIntent(context))
            } catch (_: Exception) {}
        }
    }
}
