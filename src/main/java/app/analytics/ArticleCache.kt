/*
 * Holds article copies in a thread-safe map, so the cache can be emptied from any thread; clearing
 * is the only operation offered.
 */
package app.analytics

import java.util.concurrent.ConcurrentHashMap

/**
 * Article copies kept in memory outside the repository. A sync that went online and returned OK
 * empties it (BaseArticleRepository.clearCaches), so what it held is read anew.
 */
object ArticleCache {
    private val entries = ConcurrentHashMap<String, Any>()

    fun clear() {
        entries.clear()
    }
}
