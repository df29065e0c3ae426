package su.lorbelix.amosteel

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Facts live as one JSON array string in private SharedPreferences; each call reloads and rewrites
 * the whole array. Flushes run one at a time, and an enqueue during a flush is kept.
 */
object OfflineFactQueue {

    private const val PREF = "amo_offline_facts"
    private const val KEY = "queue"
    private val queueLock = Any()

    @Throws(JSONException::class)
    fun enqueue(context: Context, lineId: Int, done: Int, scrap: Int, shift: Int = 1) {
        synchronized(queueLock) {
            val q = load(context)
            q.put(JSONObject()
                .put("line_id", lineId)
                .put("done_qty", done)
                .put("scrap_qty", scrap)
                .put("shift_number", shift)
                .put("ts", System.currentTimeMillis()))
            save(context, q)
        }
    }

    /**
     * Попытаться отправить очередь. Отправленное убирается, остальное
     * остаётся. Исключения отправки пробрасываются вызывающему.
     * Возвращает число отправленных.
     */
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun flush(context: Context): Int {
        val q = load(context)
        if (q.length() == 0) return 0
        var sent = 0
        val remaining = JSONArray()
        // Unsent facts keep their order in remaining.
        try {
            for (i in 0 until q.length()) {
                val o = q.getJSONObject(i)
                if (MobileApi.syncFact(
                        context,
                        o.optInt("line_id"),
                        o.optInt("done_qty"),
                        o.optInt("scrap_qty"),
                        o.optInt("shift_number", 1),
                    )
                ) sent++ else remaining.put(o)
            }
        } finally {
            // The failures are kept, then the facts not yet tried if syncFact threw, then those
            // enqueued meanwhile; if every fact is sent, the queue is saved as an empty array.
            val tried = sent + remaining.length()
            synchronized(queueLock) {
                val now = load(context)
                for (i in tried until now.length()) remaining.put(now.getJSONObject(i))
                save(context, remaining)
            }
        }
        return sent
    }

    fun size(context: Context): Int = load(context).length()

    private fun load(context: Context): JSONArray {
        // A missing key or unparsable JSON gives an empty queue, and the next save overwrites the
        // old data.
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "[]") ?: "[]"
        return try {
            JSONArray(raw)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun save(context: Context, arr: JSONArray) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
