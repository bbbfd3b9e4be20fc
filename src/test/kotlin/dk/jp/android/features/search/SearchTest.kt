/*
 * Runs searches through the toolbar's search view in the running app and checks hits, paging, the
 * no-connection and error rows, the empty result and the article-id shortcut. search waits for the
 * front page, runs an optional hook, then opens search and submits the query. Tests that need the
 * network down or the server stopped do so in that hook, so the front page has already loaded.
 * Paging is driven by scrolling every list half its height on each wait try.
 */
package dk.jp.android.features.search

import android.view.View
import app.RunningApp
import dk.jp.android.R
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.features.shared.StatefullRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StandInServer

/** Search from the toolbar's search view (opened by the drawer's search button) in the running app. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun aQueryShowsTheMatchingHeadlinesAndScrollingLoadsTheNextPage() = RunningApp().use { app ->
        search(app, "the es")
        app.waitFor("the first hits") {
            app.lists().any { it is StatefullRecyclerView } && app.textView("Container rates fall for the third week") != null
        }
        app.waitFor("the hit of the second page and the end") {
            app.lists().forEach { it.scrollBy(0, it.height / 2) }
            app.textView("Tanker fleet ages as orders stay low") != null && app.textView("Ikke flere resultater") != null
        }
        // A headline that does not match this query must stay absent, so the hits are filtered by
        // the query.
        assertEquals(null, app.textView("Offshore wind order book reaches a record"))
        fun lockMark(headline: String) = (app.textView(headline)!!.parent as View).findViewById<View>(R.id.locked).isShown
        // Pairs both lock marks so one assertion shows which mark is wrong: the first headline's
        // mark must show, the second's must be hidden.
        assertEquals(true to false, lockMark("New fuel rules take effect next month") to lockMark("Tanker fleet ages as orders stay low"))
    }

    @Test
    fun scrollingStillLoadsTheNextPageAfterTheAppWasInTheBackground() = RunningApp().use { app ->
        searchOfflineUntilTheNoConnectionRow(app)
        // Sends the activity to the background and back while the no-connection row shows, and
        // only then restores the network.
        app.controller.pause().stop().start().resume()
        app.reportNetwork(up = true)
        app.waitFor("the hit of the second page") {
            app.lists().forEach { it.scrollBy(0, it.height / 2) }
            app.textView("Tanker fleet ages as orders stay low") != null
        }
    }

    @Test
    fun withoutANetworkTheNextPageGivesWayToOneNoConnectionRow() = RunningApp().use { app ->
        searchOfflineUntilTheNoConnectionRow(app)
        // Exactly one row, so repeated scrolling while offline must not add a second no-connection
        // row.
        assertEquals(1, app.texts().count { it == "Ingen internetforbindelse" })
        assertEquals(null, app.textView("Tanker fleet ages as orders stay low"))
    }

    @Test
    fun aQueryWithoutHitsShowsTheNoResultsTextAndABlankQueryChangesNothing() = RunningApp().use { app ->
        search(app, "zebra")
        app.waitFor("the no-results text") { app.textView("Ingen resultater for \"zebra\"") != null }
        val before = app.texts()
        // Submits a blank query. The screen's texts must stay identical, so a blank query neither
        // searches nor clears the no-results text.
        app.activity.toolbarBinding!!.searchView.setQuery("   ", true)
        app.idle()
        assertEquals(before, app.texts())
    }

    @Test
    fun aFailedSearchShowsTheErrorText() = RunningApp().use { app ->
        search(app, "the") { StandInServer.stop() }
        app.waitFor("the error text") { app.textView("Søgningen mislykkedes. Prøv igen.") != null }
    }

    @Test
    fun anIdQueryOpensThatArticle() = RunningApp().use { app ->
        search(app, "ID:10003")
        app.waitFor("article 10003") {
            // The article must be the main fragment under this tag, not merely appear somewhere on
            // screen.
            app.activity.supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_FRAGMENT_TAG") is ArticleViewFragment &&
                app.textView("Offshore wind order book reaches a record") != null
        }
    }

    @Test
    fun onlyAWholeIdQueryWithFiveToFifteenDigitsThatFitsAnIntIsAnId() {
        val fragment = SearchFragment()
        assertEquals(12345, fragment.parseArticleId("id:12345"))
        assertEquals(null, fragment.parseArticleId("ID:1234"))
        assertEquals(null, fragment.parseArticleId("see ID:12345"))
        // 9999999999 has ten digits, inside five to fifteen, but exceeds Int.MAX_VALUE
        // (2147483647), so it gives null.
        assertEquals(null, fragment.parseArticleId("ID:9999999999"))
    }

    /** Opens search as the drawer's search button does, then types [query] into the toolbar's search view and submits it. */
    private fun searchOfflineUntilTheNoConnectionRow(app: RunningApp) {
        // The network goes down only after the front page has loaded, and the wait then scrolls
        // until the failed next page shows its row.
        search(app, "the") { app.reportNetwork(up = false) }
        app.waitFor("the no-connection row") {
            app.lists().forEach { it.scrollBy(0, it.height / 2) }
            app.textView("Ingen internetforbindelse") != null
        }
    }

    /**
     * beforeSearching runs after the front page appears and before search opens, so it can break
     * the network or the server for the search alone.
     */
    private fun search(app: RunningApp, query: String, beforeSearching: () -> Unit = {}) {
        app.waitFor("the front page") { app.textView("Container rates fall for the third week") != null }
        beforeSearching()
        app.activity.onSearchSelected()
        app.waitFor("the search view") { app.activity.toolbarBinding!!.searchView.isShown }
        app.activity.toolbarBinding!!.searchView.setQuery(query, true)
        app.idle()
    }
}
