package su.lorbelix.amosteel

/** Слить офлайн-очередь. Тихий best-effort: любые ошибки глотаются.
 *  Возвращает число отправленных либо Unit при ошибке. */
fun MainActivity.flushOfflineFacts(): Any = try {
    // Only Exception is caught, not Error; on failure the stored queue keeps its saved state.
    OfflineFactQueue.flush(this)
} catch (e: Exception) {
    Unit
}
