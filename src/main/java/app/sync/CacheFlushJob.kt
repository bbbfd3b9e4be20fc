package app.sync

/**
 * Flushes the repository cache.
 */
internal suspend fun ContentRepository.flushCache() {
    // Exceptions from flush are not caught here and reach the caller's handler.
    cache.flush()
}
