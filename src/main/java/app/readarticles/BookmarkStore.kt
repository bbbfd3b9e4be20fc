/*
 * Records opened articles and answers whether an id or URL has been opened. ReadArticleTracker
 * keeps normalised keys in memory for as long as the process runs, while NoOpReadArticleTracker
 * records nothing. BookmarkStoreFactory fetches whichever store the Hilt singleton component
 * binds, for classes that cannot be injected.
 */
package app.readarticles

import android.content.Context
import app.analytics.extractAnyId
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * The articles the user has opened (read marker): lists dim the titles of read articles.
 * Lookups take an article id or an article URL.
 */
interface BookmarkStore {
    fun add(articleId: String)

    fun contains(idOrUrl: String): Boolean

    fun isArticleRead(url: String): Boolean = contains(url)

    fun isBookmarked(articleId: String): Boolean = contains(articleId)
}

/**
 * Keeps the ids of the articles opened while the app runs.
 */
class ReadArticleTracker : BookmarkStore {
    override fun add(articleId: String) {
        // add and contains both normalise through toKey, so an article URL and its id map to the
        // same key.
        synchronized(readIds) { readIds.add(articleId.toKey()) }
    }

    override fun contains(idOrUrl: String): Boolean = synchronized(readIds) { idOrUrl.toKey() in readIds }

    /**
     * A string from which no id can be extracted is used as it stands.
     */
    private fun String.toKey(): String = extractAnyId() ?: this

    private companion object {
        /**
         * It lives in the companion, so every tracker instance shares this one set, and all access
         * synchronises on it.
         */
        val readIds = mutableSetOf<String>()
    }
}

/** Used when read articles are not registered: nothing is ever read. */
class NoOpReadArticleTracker : BookmarkStore {
    override fun add(articleId: String) {}

    override fun contains(idOrUrl: String): Boolean = false
}

/**
 * Gives classes outside injection (list holders) the app's one [BookmarkStore].
 */
class BookmarkStoreFactory(private val applicationContext: Context) {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface BookmarkStoreComponent {
        fun getBookmarkStore(): BookmarkStore
    }

    fun create(): BookmarkStore =
        EntryPointAccessors.fromApplication(applicationContext, BookmarkStoreComponent::class.java)
            .getBookmarkStore()
}
