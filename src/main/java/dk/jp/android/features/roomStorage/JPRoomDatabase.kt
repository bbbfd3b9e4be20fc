package dk.jp.android.features.roomStorage

import android.content.Context
import j2.p_2
import j2.q_2
import dao.ArticleDao
import dao.BookmarkDao
import dao.ReadArticleDao
import dao.SectionDao
import dao.TagDao
import dao.PodcastDao
import dao.VideoDao
import dao.NotificationDao
import dao.SearchHistoryDao

abstract class JPRoomDatabase : q_2() {
    abstract fun articleDao(): ArticleDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun readArticleDao(): ReadArticleDao
    abstract fun sectionDao(): SectionDao
    abstract fun tagDao(): TagDao
    abstract fun podcastDao(): PodcastDao
    abstract fun videoDao(): VideoDao
    abstract fun notificationDao(): NotificationDao
    abstract fun searchHistoryDao(): SearchHistoryDao

    companion object {
        // Singleton prevents multiple instances of database opening at the same time.
        @Volatile
        private lateinit var INSTANCE: JPRoomDatabase

        fun getDatabase(context: Context): JPRoomDatabase {
            // if the INSTANCE is not null, then return it,
            // if it is, then create the database
            return synchronized(this){
                // The lock makes concurrent first callers build exactly one instance. The
                // application context keeps the database from holding an Activity.
                peekDatabase() ?: p_2.a(
                    context.applicationContext,
                    JPRoomDatabase::class.java,
                    "word_database"
                )
                    .e()
                    .d()
                    .also { INSTANCE = it }
            }
        }
        /**
         * Returns null until getDatabase has run once, and never builds anything.
         */
        fun peekDatabase(): JPRoomDatabase? {
            return if (::INSTANCE.isInitialized) INSTANCE else null
        }
    }
}
