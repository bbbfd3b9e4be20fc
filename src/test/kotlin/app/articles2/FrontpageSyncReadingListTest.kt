/*
 * Builds the back-end service through AppModule against StandInServer, adds one reading-list item
 * and removes another. It then stops the server and checks that the offline page and the statuses
 * repeat the last online answers.
 */
package app.articles2

import app.onBackground
import app.readinglist.LoadResult
import app.repositoryFromAppModule
import app.sync.FetchMode
import app.sync.BaseArticleRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StandInServer

/** The back-end reading-list calls the back-end variant makes, as AppModule builds them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FrontpageSyncReadingListTest {
    /**
     * Stops the server and clears the URL even when the test fails, so later tests start without
     * them.
     */
    @After
    fun tearDown() {
        StandInServer.stop()
        System.clearProperty("bff.url")
    }

    @Test
    fun changesReachTheUsersListAndOfflineTheLastAnswersAreRead() {
        System.setProperty("bff.url", StandInServer.start())
        val sync = (repositoryFromAppModule() as BaseArticleRepository).bffService
        assertEquals(LoadResult.ADDED, onBackground { sync.addToReadingList(TOKEN, 10003) })
        assertEquals(LoadResult.REMOVED, onBackground { sync.removeFromReadingList(TOKEN, 10002) })
        // value!! fails the test if the online sync gives no page.
        val page = onBackground { sync.syncReadingListPage(TOKEN, 0, FetchMode.ONLINE) }.value!!
        assertEquals(listOf(10003), page.readingListItems.map { it.frapiArticle.id })

        // From here every call has to be answered from stored data, since no server is listening.
        StandInServer.stop()
        assertEquals(page, onBackground { sync.syncReadingListPage(TOKEN, 0, FetchMode.OFFLINE) }.value)
        assertEquals(LoadResult.IS_IN_READING_LIST, onBackground { sync.loadReadingListStatus(TOKEN, 10003) })
        assertEquals(LoadResult.IS_NOT_IN_READING_LIST, onBackground { sync.loadReadingListStatus(TOKEN, 10002) })
    }

    private companion object {
        const val TOKEN = "reader-token"
    }
}
