/*
 * Ranks the ways a sync may use the network and the cache, each with a priority and a timeout.
 * requiresNetwork and isOnline group the modes so callers know whether to fail or to fall back to
 * the cache.
 */
package app.sync

/**
 * How a sync or lookup may use the network and the local cache. A sync holding the lock
 * (BaseArticleRepository.trySetSyncMethod) can only be replaced by one of strictly higher priority.
 */
enum class FetchMode(private val priority: Int, private val timeoutMillis: Long) {
    OFFLINE(0, 10_000L),
    OFFLINE_WITH_FALLBACK(1, 30_000L),
    AUTOMATIC(2, 30_000L),
    ONLINE_WITH_FALLBACK(3, 30_000L),
    ONLINE(4, 30_000L),
    /**
     * Highest priority and the longest timeout, 60,000 ms against 30,000 for most modes.
     */
    INITIAL(5, 60_000L);

    fun priority(): Int = priority

    fun timeoutMillis(): Long = timeoutMillis

    /** The mode fails rather than falls back to the cache without a connection. */
    fun requiresNetwork(): Boolean = this == ONLINE || this == INITIAL

    /** The mode goes to the network first. */
    fun isOnline(): Boolean = this == ONLINE || this == ONLINE_WITH_FALLBACK || this == INITIAL
}
