package su.lorbelix.amosteel

/** Слить офлайн-очередь. Тихий best-effort: любые ошибки глотаются.
 *  Возвращает число отправленных либо Unit при ошибке. */
fun MainActivity.flushOfflineFacts(): Any = try {
    // Only Exception is caught, not Error; on failure the facts sent before it are already off the queue.
    OfflineFactQueue.flush(this)
} catch (e: Exception) {
    Unit
}
