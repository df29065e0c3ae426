/*
 * Keeps the push API token and a user id in a private SharedPreferences file. `save` writes both
 * values, `get` reads back only a usable token, and `clear` wipes the whole file.
 */
package su.lorbelix.amosteel

import android.content.Context

object ApiTokenStore {
    private const val PREFS = "amo_push_auth"
    private const val KEY_TOKEN = "api_token"
    private const val KEY_USER = "user_id"

    // Stored values shorter than 32 characters are treated as no token.
    fun get(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            ?.trim()
            ?.takeIf { it.length >= 32 }

    /**
     * The token is trimmed before it is stored, and `get` trims it again before its length check.
     * `apply()` updates the in-memory preferences at once and writes them to disk in the
     * background.
     */
    fun save(context: Context, token: String, userId: Int = 0) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token.trim())
            .putInt(KEY_USER, userId)
            .apply()
    }

    /**
     * Removes every key in the file, so the stored user id goes along with the token.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
