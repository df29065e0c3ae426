package su.lorbelix.amosteel

import android.content.Context
import java.util.UUID

object DeviceIdStore {
    private const val PREFS = "amo_device"
    private const val KEY_ID = "device_id"

    /**
     * One id for this install: made on the first call and kept across launches. Signing out
     * (ApiTokenStore.clear) leaves it, as it lives in a file of its own.
     */
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_ID, id).apply()
        return id
    }
}
