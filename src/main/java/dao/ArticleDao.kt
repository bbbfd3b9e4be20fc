/*
 * Room queries for stored articles and reading-list flags. load turns the key query into a map by
 * key.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.data.ArticleEntry
import app.data.ReadingListStatusEntry

@Dao
abstract class ArticleDao {
    /**
     * With REPLACE, an entry whose primary key already exists overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg entries: ArticleEntry)

    @Query("SELECT * FROM article_entries WHERE `key` IN (:keys)")
    abstract fun entries(keys: Collection<String>): List<ArticleEntry>

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM article_entries WHERE `key` = :key)")
    abstract fun isStored(key: String): Boolean

    /**
     * Null when no row exists for the article.
     */
    @Query("SELECT inReadingList FROM reading_list_status WHERE articleId = :articleId")
    abstract fun readingListStatus(articleId: String): Boolean?

    @Query("DELETE FROM reading_list_status")
    abstract fun clearReadingListStatus()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun storeReadingListStatus(entry: ReadingListStatusEntry)

    /** The stored entries for [keys], by key; keys without an entry are absent. */
    fun load(keys: Collection<String>): Map<String, ArticleEntry> = entries(keys).associateBy { it.key }
}
