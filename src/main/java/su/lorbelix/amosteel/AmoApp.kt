/*
 * On process start, sets up push delivery in a fixed order (notification channel, periodic poll,
 * realtime service); an Exception from any step skips the later ones but is caught, so startup
 * goes on.
 */
package su.lorbelix.amosteel

import android.app.Application

class AmoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            PushNotifier.ensureChannel(this)
            PushPollWorker.schedule(this)
            PushRealtimeService.start(this)
        } catch (e: Exception) {
        }
    }
}
