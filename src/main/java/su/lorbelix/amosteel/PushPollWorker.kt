/*
 * Runs the same poll, show and acknowledge cycle as the alarm receiver, but inside WorkManager. It
 * has two sources: a unique periodic job every 15 minutes and a unique one-time chain that
 * re-enqueues itself 25 seconds later. Each run, whether it succeeds or fails, queues the next
 * chain step and re-arms the alarm, so the pollers keep each other going. schedule is the entry
 * point that sets up the periodic job, an immediate first check, the alarm and the realtime
 * service.
 */
package su.lorbelix.amosteel

import android.content.Context
import android.os.PowerManager

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Опрос сервера на новые PUSH: периодически раз в ~15 мин
 * плюс цепочка разовых задач через ~25 с.
 */
class PushPollWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        var wl: PowerManager.WakeLock? = null
        return try {
            val pm = applicationContext.getSystemService(PowerManager::class.java)
            @Suppress("DEPRECATION")
            wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AMOSteel:PushPoll")
            // The 25 s timeout bounds the lock if polling stalls.
            wl?.acquire(25_000L)

            val items = MobileApi.poll(applicationContext)
            val acked = ArrayList<Int>(items.size)
            for (item in items) {
                if (PushNotifier.show(applicationContext, item.id, item.title, item.body, item.link)) {
                    acked.add(item.id)
                }
            }
            if (acked.isNotEmpty()) {
                MobileApi.ack(applicationContext, acked)
            }
            scheduleNext(applicationContext, immediate = false)
            PushAlarmReceiver.schedule(applicationContext)
            Result.success()
        } catch (_: Exception) {
            scheduleNext(applicationContext, immediate = false)
            PushAlarmReceiver.schedule(applicationContext)
            // retry makes WorkManager rerun this request with backoff; the chain and the alarm are
            // already re-armed.
            Result.retry()
        } finally {
            try {
                if (wl?.isHeld == true) wl?.release()
            } catch (_: Exception) {}
        }
    }

    companion object {
        private const val UNIQUE_PERIODIC = "amo_push_poll"
        private const val UNIQUE_CHAIN = "amo_push_poll_chain"

        fun schedule(context: Context) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // 15 minutes is the WorkManager minimum period; UPDATE keeps an existing
                // enrollment and its timing but applies the new spec.
                val periodic = PeriodicWorkRequest.Builder(PushPollWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build()
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    UNIQUE_PERIODIC,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    periodic
                )

                // Быстрая первая проверка + цепочка по ~25 с
                scheduleNext(context, immediate = true)
                PushAlarmReceiver.schedule(context)
                PushRealtimeService.start(context)
            } catch (_: Exception) {}
        }

        private const val CHAIN_SECONDS = 25L

        fun scheduleNext(context: Context, immediate: Boolean = false) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val builder = OneTimeWorkRequest.Builder(PushPollWorker::class.java)
                    .setConstraints(constraints)
                if (immediate) {
                    try {
                        // This requests an expedited run; when the app's expedited quota is used
                        // up, the policy runs it as normal work instead of failing.
                        builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    } catch (_: Exception) {}
                } else {
                    // Example: a run that ends at t seconds queues the next at about t+25, once
                    // the network constraint is met.
                    builder.setInitialDelay(CHAIN_SECONDS, TimeUnit.SECONDS)
                }
                // REPLACE keeps at most one chain request under this name, so repeated calls do
                // not pile up.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    UNIQUE_CHAIN,
                    ExistingWorkPolicy.REPLACE,
                    builder.build()
                )
            } catch (_: Exception) {
            }
        }
    }
}
