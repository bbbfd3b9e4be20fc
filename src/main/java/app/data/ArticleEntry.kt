package app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored JSON body (a front page or an article) under its id. */
@Entity(tableName = "article_entries")
data class ArticleEntry(
    @PrimaryKey val key: String,
    val value: String
)

/** The reading-list state the back end last reported for an article. */
@Entity(tableName = "reading_list_status")
data class ReadingListStatusEntry(
    @PrimaryKey val articleId: String,
    val inReadingList: Boolean
)
