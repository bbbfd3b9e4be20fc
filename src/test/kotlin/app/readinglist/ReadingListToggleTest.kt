/*
 * Gets the reading-list repository from ReadingListRepositoryProvider inside a running app and
 * checks the toggle results for both variants chosen by can_use_bff_for_reading_list. The flag is
 * set before the app and provider are created, so each test's variant is fixed when the provider
 * is made. The After method resets the flag to false.
 */
package app.readinglist

import app.AuthConstants
import app.RunningApp
import app.onBackground
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The toggle behind the article screen's reading-list control, on the variant the app builds. */
@RunWith(RobolectricTestRunner::class)
class ReadingListToggleTest {
    @After
    fun localVariantAgain() {
        AuthConstants.can_use_bff_for_reading_list = false
    }

    @Test
    fun theToggleAddsAnAbsentArticleAndRemovesAPresentOne() = RunningApp().use { app ->
        val repository = ReadingListRepositoryProvider(app.activity.applicationContext).repository
        // Each call runs on a background thread through onBackground; the sequence of add, check,
        // remove and fetch assumes the reading list starts empty.
        assertEquals(LoadResult.ADDED to ReadingListAction.ADD, onBackground { repository.toggleReadingList("10004") })
        assertEquals(LoadResult.IS_IN_READING_LIST, onBackground { repository.isInReadingList("10004") })
        assertEquals(LoadResult.REMOVED to ReadingListAction.REMOVE, onBackground { repository.toggleReadingList("10004") })
        assertEquals(LoadResult.IS_EMPTY, onBackground { repository.fetchReadingList() })
    }

    @Test
    fun withoutAccessTheBackEndToggleChangesNothingAndSaysUnauthorized() {
        AuthConstants.can_use_bff_for_reading_list = true
        RunningApp().use { app ->
            val repository = ReadingListRepositoryProvider(app.activity.applicationContext).repository
            // The second element of the pair is null because no action was taken.
            assertEquals(LoadResult.UNAUTHORIZED to null, onBackground { repository.toggleReadingList("10004") })
        }
    }
}
