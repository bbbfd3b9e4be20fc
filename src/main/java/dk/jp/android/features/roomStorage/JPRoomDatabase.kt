package dk.jp.android.features.roomStorage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.data.ArticleEntry
import app.data.ReadingListStatusEntry
import dao.ArticleDao
import dao.PodcastDao
import model.PodcastEntity

@Database(entities = [ArticleEntry::class, ReadingListStatusEntry::class, PodcastEntity::class], version = 1, exportSchema = false)
abstract class JPRoomDatabase : RoomDatabase() {
    abstract fun articleDao(): ArticleDao
    abstract fun podcastDao(): PodcastDao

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
                peekDatabase() ?: Room.databaseBuilder(
                    context.applicationContext,
                    JPRoomDatabase::class.java,
                    "word_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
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
