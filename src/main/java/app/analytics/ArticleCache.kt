package app.analytics

import app.articles2.ArticleIdentifiable
import java.util.concurrent.ConcurrentHashMap

/** Articles kept in memory by id; emptied after a sync so they are read again. */
object ArticleCache {
    private val articles = ConcurrentHashMap<String, ArticleIdentifiable>()

    fun clear() {
        articles.clear()
    }
}
