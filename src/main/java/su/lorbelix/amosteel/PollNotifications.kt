package su.lorbelix.amosteel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Опрос push-журнала: показать нотификации и ack'нуть показанные id. */
suspend fun MainActivity.pollNotifications() {
    // Сначала сливаем очередь офлайн-фактов, затем обычный poll push-журнала.
    withContext(Dispatchers.IO) { flushOfflineFacts() }
    val items = withContext(Dispatchers.IO) { pollItems() }
    val shown = ArrayList<Int>(items.size)
    for (item in items) {
        // Items that fail to display are left out of the ack.
        if (PushNotifier.show(this, item.id, item.title, item.body, item.link)) {
            shown.add(item.id)
        }
    }
    // No ack request is made when nothing was shown.
    if (shown.isNotEmpty()) withContext(Dispatchers.IO) { ackShown(shown) }
}
