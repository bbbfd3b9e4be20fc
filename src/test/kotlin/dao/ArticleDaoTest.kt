/*
 * Runs the article DAO against an in-memory JPRoomDatabase that is fresh for each test instance
 * and closed afterwards. One test checks keyed article entries: an insert with an existing key
 * replaces the entry, and load returns only keys that exist. The other checks that the
 * reading-list status is null before anything is stored and holds the last stored value after.
 */
package dao

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.data.ArticleEntry
import app.data.ReadingListStatusEntry
import dk.jp.android.features.roomStorage.JPRoomDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The offline cache: what syncPages writes, CacheLoadCoroutine and the article map read back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArticleDaoTest {
    /**
     * allowMainThreadQueries lets the test call the DAO directly on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(), JPRoomDatabase::class.java
    ).allowMainThreadQueries().build()
    private val dao = db.articleDao()

    @After
    fun close() = db.close()

    @Test
    fun loadReturnsOnlyTheStoredKeysAndANewerBodyReplacesTheOld() {
        dao.insert(ArticleEntry("frontpage", "{\"v\":1}"), ArticleEntry("latestNews", "{}"))
        dao.insert(ArticleEntry("frontpage", "{\"v\":2}"))

        val loaded = dao.load(setOf("frontpage", "section_123"))

        // section_123 was never stored, so it is missing from the map rather than mapped to null,
        // and frontpage holds the second body.
        assertEquals(mapOf("frontpage" to ArticleEntry("frontpage", "{\"v\":2}")), loaded)
        assertTrue(dao.isStored("latestNews"))
        assertFalse(dao.isStored("section_123"))
    }

    @Test
    fun readingListStatusIsUnknownUntilStoredAndKeepsTheLastAnswer() {
        assertNull(dao.readingListStatus("123"))

        dao.storeReadingListStatus(ReadingListStatusEntry("123", true))
        dao.storeReadingListStatus(ReadingListStatusEntry("123", false))

        assertEquals(false, dao.readingListStatus("123"))
    }
}
