/*
 * Checks the reading list in the running app. It covers saving from the article screen, showing
 * the list and keeping it across activity recreation, refreshing, removing an article by swipe,
 * showing the list again after a failed fetch, and the no-access sheets of the back-end variant.
 * Helpers either open an article and scroll to its save control, or seed the repository and then
 * go to the list. The after hook resets can_use_bff_for_reading_list, so only the test that sets
 * it runs the back-end variant.
 */
package dk.jp.android.features.articleReadingList

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.AuthConstants
import app.RunningApp
import app.articles2.Resource
import app.onBackground
import app.readinglist.LoadResult
import app.readinglist.ReadingListRepositoryProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading list in the running app: saved from the article screen, shown, refreshed, swiped away; no access. */
@RunWith(RobolectricTestRunner::class)
class ReadingListTest {
    @After
    fun localVariantAgain() {
        AuthConstants.can_use_bff_for_reading_list = false
    }

    @Test
    fun anArticleSavedOnItsScreenStaysOnTheReadingListUntilSwipedAway() = RunningApp().use { app ->
        openArticleAtItsControl(app)
        app.tap("Gem på læselisten")
        app.waitFor("the saved mark") { app.textView("Gemt på læselisten") != null }
        app.tap("Læseliste")
        // Both checks are needed, because the same headline also appears on the front page.
        app.waitFor("the saved article on the reading list") { onReadingList(app) && app.textView(SAVED) != null }
        // Recreating the activity shows that the saved entry is read back from storage and not
        // only held in the old screen.
        app.controller.recreate()
        app.waitFor("the saved article after a restart") { onReadingList(app) && app.textView(SAVED) != null }

        // Swipes the row holding the saved headline off to the left, which removes it from the
        // list.
        swipeLeft(app.textView(SAVED)!!)
        app.waitFor("the empty reading list") { app.textView("Din læseliste er tom") != null }
        app.controller.recreate()
        app.waitFor("the empty reading list after a restart") { app.textView("Din læseliste er tom") != null }
        assertEquals(null, app.textView(SAVED))
    }

    @Test
    fun theArticleScreenTakesOffTheListAnArticleItSaved() = RunningApp().use { app ->
        val repository = ReadingListRepositoryProvider(app.activity.applicationContext).repository
        openArticleAtItsControl(app)
        app.tap("Gem på læselisten")
        // The check asks the repository rather than the screen, so the save is confirmed in
        // storage; the call runs through onBackground.
        app.waitFor("the article saved") { onBackground { repository.isInReadingList("10001") } == LoadResult.IS_IN_READING_LIST }
        // The control's label changes once the article is saved, so this tap is a second tap on
        // the same control.
        app.tap("Gemt på læselisten")
        app.waitFor("the article taken off") { onBackground { repository.isInReadingList("10001") } == LoadResult.IS_NOT_IN_READING_LIST }
    }

    @Test
    fun pullToRefreshShowsAnArticleSavedMeanwhileWithoutRepeatingTheOthers() = RunningApp().use { app ->
        val repository = openReadingListWithASavedArticle(app)
        // The article is saved straight into the repository while the list is showing, so only a
        // refresh can bring it onto the screen.
        onBackground { repository.addToReadingList("10003") }

        // A pull ends in the spinner's View.onAnimationEnd, which Robolectric never calls: call the listener it calls.
        val layout = app.views { it is SwipeRefreshLayout }.single()
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        app.waitFor("the article saved meanwhile") { app.textView("Offshore wind order book reaches a record") != null }
        // Exactly one row may show the first saved headline, so the refresh replaces the list's
        // contents instead of adding to them.
        assertEquals(app.texts().toString(), 1, app.texts().count { it == SAVED })
    }

    @Test
    fun aFetchThatFailsAfterLoadingShowsTheListAgain() = RunningApp().use { app ->
        val repository = openReadingListWithASavedArticle(app)
        // A fetch (a pull-to-refresh, say) reports loading, then fails.
        repository.state.value = Resource.loading(null)
        // While loading, the list is hidden, so the saved row disappears.
        app.waitFor("the list hidden while loading") { app.textView(SAVED) == null }
        repository.state.value = Resource.error(IllegalStateException("no answer"))
        // An error after loading has to bring back the rows the list already held.
        app.waitFor("the saved article again") { app.textView(SAVED) != null }
    }

    @Test
    fun withoutReadingListAccessTheBackEndVariantShowsItsNoAccessSheets() {
        AuthConstants.can_use_bff_for_reading_list = true
        RunningApp().use { app ->
            openArticleAtItsControl(app)
            app.tap("Gem på læselisten")
            // The sheet is a dialog over the article, so its text is searched in the dialog
            // window's decor view.
            app.waitFor("the no-access sheet over the article") { sheets(app).any { app.texts(it.dialog!!.window!!.decorView).contains(NO_ACCESS) } }
            // Dismissing every sheet clears the way for the bottom navigation tap.
            sheets(app).forEach { it.dismissNow() }
            app.tap("Læseliste")
            app.waitFor("the no-access sheet") { app.textView(NO_ACCESS) != null }
            // None of the list's entries may show behind the no-access message.
            assertEquals(null, app.textView("Port congestion eases in northern Europe"))
        }
    }

    private fun openArticleAtItsControl(app: RunningApp) {
        // SAVED is also a front-page headline, so this waits for the front page to load.
        app.waitFor("the front page") { app.textView(SAVED) != null }
        app.activity.openArticle("10001")
        app.waitFor("the article's reading-list control") {
            // The control sits further down the article; each poll scrolls every list another 150
            // pixels until the control's text is found.
            app.lists().forEach { it.scrollBy(0, 150) }
            app.textView("Gem på læselisten") != null
        }
    }

    /** Saves an article, opens the reading list once it shows that article, and hands back the repository. */
    private fun openReadingListWithASavedArticle(app: RunningApp) =
        ReadingListRepositoryProvider(app.activity.applicationContext).repository.also { repository ->
            onBackground { repository.addToReadingList("10001") }
            // As in openArticleAtItsControl, this headline marks the loaded front page.
            app.waitFor("the front page") { app.textView(SAVED) != null }
            app.tap("Læseliste")
            app.waitFor("the reading list") { onReadingList(app) && app.textView(SAVED) != null }
        }

    /**
     * Every DialogFragment held by the activity's fragment manager, where the no-access sheets
     * live.
     */
    private fun sheets(app: RunningApp) = app.activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()

    private fun onReadingList(app: RunningApp) =
        app.activity.supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_FRAGMENT_TAG") is ReadingListFragment

    /** Swipes the list row holding [view] to the left, as a finger would. */
    private fun swipeLeft(view: View) {
        var row = view
        // Climbs from the text view to the list's direct child, because the list swipes whole
        // rows.
        while (row.parent !is RecyclerView) row = row.parent as View
        val list = row.parent as RecyclerView
        // Drags along the row's vertical middle from 90% to 5% of the list's width; on a
        // 1000-pixel list that is from x 900 to x 50.
        val y = row.top + row.height / 2f
        drag(list, list.width * 0.9f, y, list.width * 0.05f, y)
    }

    /** A finger put down on [view] at (x0, y0), moved in steps to (x1, y1) and lifted. */
    private fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) {
            // Each step adds 16 ms and a tenth of the distance; step 5 of a drag from x 900 to x
            // 50 lands at x 475, 80 ms after the start.
            val event = MotionEvent.obtain(start, start + 16L * step, action, x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10, 0)
            view.dispatchTouchEvent(event)
            // Each event is recycled after dispatch, because obtain takes events from a shared
            // pool.
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, 10)
    }

    private companion object {
        const val SAVED = "Container rates fall for the third week"
        const val NO_ACCESS = "Det kræver et abonnement at bruge læselisten."
    }
}
