package dk.jp.android.features.articleList

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.RunningApp
import articleList.ArticleListBlockHeaderContent
import frontpage.blocks.ActionHeaderViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import dk.jp.android.R
import dk.jp.android.entities.frapi.frontpage.banners.NativeAppBannerItem
import dk.jp.android.entities.frapi.frontpage.banners.NativeAppBannerSize
import dk.jp.android.features.articleReadingList.ReadingListFragment
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/** The start, the main screen's navigation, pull-to-refresh, and articles opened by links and push taps. */
@RunWith(RobolectricTestRunner::class)
class FrontPageTest {
    private fun RunningApp.waitForFrontPage() = waitFor("the front page") { textView("Container rates fall for the third week") != null }

    private fun RunningApp.waitForArticle(teaser: String) = waitFor("the article") { texts().contains(teaser) }

    /**
     * The activity keeps the current main screen under this tag, so tests can tell which section
     * or screen is showing.
     */
    private val RunningApp.mainScreen get() = activity.supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_FRAGMENT_TAG")

    @Test
    fun startShowsTheFrontPageFromTheServer() = RunningApp().use { app ->
        app.waitForFrontPage()
        assertTrue(app.texts().toString(), app.texts().contains("Offshore wind order book reaches a record"))
    }

    @Test
    fun rowPicturesLoadFromTheServerInPlaceOfThePlaceholder() = RunningApp().use { app ->
        app.waitForFrontPage()
        // The wait passes only once a thumbnail holds a decoded bitmap, which rules out the
        // placeholder drawable the row shows before its picture arrives.
        app.waitFor("a row picture") { app.views { it.id == R.id.img_thumb && (it as ImageView).drawable is BitmapDrawable }.isNotEmpty() }
    }

    @Test
    fun bottomItemsSwitchBetweenFrontPageLatestNewsAndReadingList() = RunningApp().use { app ->
        app.waitForFrontPage()
        app.tap("Seneste")
        app.waitFor("the latest news") { app.textView("Yesterday") != null }
        app.tap("Læseliste")
        app.waitFor("the reading list") { app.mainScreen is ReadingListFragment }
        app.tap("Forside")
        // isHomeSection tells the front page apart from other lists, such as the latest news, that
        // also run in an ArticleListFragment.
        app.waitFor("the front page again") { (app.mainScreen as? ArticleListFragment)?.isHomeSection() == true }
        app.waitForFrontPage()
    }

    @Test
    fun backLeavesAnArticleForItsListThenTheFrontPageForTheHome() = RunningApp().use { app ->
        app.waitForFrontPage()
        app.tap("Container rates fall for the third week")
        app.waitForArticle("Spot rates on the main Asia-Europe lanes dropped again as new tonnage arrives.")
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("the front page after back") { app.mainScreen is ArticleListFragment }
        app.waitForFrontPage()
        // Sleeping past the throttle window keeps the second back press from being dropped;
        // without the sleep the task would not move to the back.
        Thread.sleep(600) // back presses are throttled to one per 500 ms
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("the app in the background") { shadowOf(app.activity).isTaskMovedToBack }
    }

    @Test
    fun backFromAnotherListOpensTheFrontPageInsteadOfLeaving() = RunningApp().use { app ->
        app.waitForFrontPage()
        app.tap("Seneste")
        app.waitFor("the latest news") { app.textView("Yesterday") != null }
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("the front page after back") { (app.mainScreen as? ArticleListFragment)?.isHomeSection() == true }
        app.waitForFrontPage()
        // Back from a list other than the home list lands on the front page, and the task stays in
        // front, unlike back from the front page itself.
        assertFalse(shadowOf(app.activity).isTaskMovedToBack)
    }

    @Test
    fun pullToRefreshShowsTheServersNewHeadlines() {
        // The server is pointed at a temporary copy through the standin.data property, so this
        // test can edit articles.json without touching the stubs.
        val data = Files.createTempDirectory("standin").toFile()
        File("stubs/server").copyRecursively(data)
        System.setProperty("standin.data", data.path)
        try {
            RunningApp().use { app ->
                app.waitForFrontPage()
                val articles = File(data, "articles.json")
                articles.writeText(articles.readText().replace("\"Container rates fall for the third week\"", "\"Container rates rise at last\""))
                StandInServer.stop()
                // Restarting on the same port keeps app.baseUrl valid while the server serves the
                // edited file.
                StandInServer.start(Uri.parse(app.baseUrl).port)
                val swipe = app.views { it is SwipeRefreshLayout }.first() as SwipeRefreshLayout
                // The refresh listener is private inside SwipeRefreshLayout, so it is read by
                // reflection and called the way a finished pull would call it.
                val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                swipe.isRefreshing = true
                (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() // what the pull gesture calls
                app.waitFor("the new headline") { app.textView("Container rates rise at last") != null }
                // The spinner must also stop, so the refresh path has to clear isRefreshing after
                // the load as well as redraw the list.
                app.waitFor("the spinner to stop") { !swipe.isRefreshing }
            }
        } finally {
            System.clearProperty("standin.data")
            // Clearing the property and deleting the copy inside finally keeps later tests on the
            // original stub data, even when an assertion fails.
            data.deleteRecursively()
        }
    }

    @Test
    fun aViewIntentWithAnArticleLinkOpensThatArticle() =
        RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/shipping/content/article/10002"))).use { app ->
            app.waitForArticle("Waiting times at the large hub ports are back to normal levels.")
        }

    @Test
    fun aPushTapWithAnArticleIdOpensThatArticle() = RunningApp(Intent().putExtra("articleId", "10006")).use { app ->
        app.waitForArticle("Few new tankers are ordered, so the average age of the fleet keeps rising.")
    }

    @Test
    fun aZonesBannerDataMakesABannerAd() {
        // A banner item with an ad unit and a single size of 250 and 300 should become a banner ad
        // carrying the same unit id; a null result also fails the check.
        val ad = NativeAppBannerItem("/1/front", null, listOf(NativeAppBannerSize(250, 300))).toBannerAd()
        assertTrue("$ad", ad?.adUnitId == "/1/front")
    }

    /**
     * This test only requires that both calls finish within the wait; their results are returned
     * but not compared.
     */
    @Test
    fun aForcedLoadWhileAnotherRunsLetsBothCallersGoOn(): Unit = RunningApp().use { app ->
        twoLoads(app) { loadContent("frontpage_free", forceFetch = true) }
    }

    /**
     * The first latest-news load must return true, and the same load started while it runs must
     * return false while the running one completes.
     */
    @Test
    fun aRepeatedLoadOfTheSameSectionLetsTheRunningOneFinish() = RunningApp().use { app ->
        assertEquals(listOf(true, false), twoLoads(app) { loadContent("latestnews") })
    }

    /** Loads the latest news and, while that runs, [second]; waits for both callers and hands back their results. */
    private fun twoLoads(app: RunningApp, second: suspend ArticleListViewModel.() -> Boolean): List<Boolean> {
        app.waitForFrontPage()
        // The activity holds the view model behind a reference; once the front page has loaded,
        // get() must be non-null, or the test fails here.
        val viewModel = app.activity.articleListViewModelReference().get()!!
        val first = CoroutineScope(Dispatchers.IO).async { viewModel.loadContent("latestnews") }
        // A 300 ms head start lets the first load begin before the second call, so the two loads
        // overlap.
        Thread.sleep(300)
        val loads = listOf(first, CoroutineScope(Dispatchers.IO).async { viewModel.second() })
        // Polls for up to 10 seconds until both deferreds complete, so a load that never returns
        // fails the wait instead of hanging inside runBlocking.
        app.waitFor("both loads to end", seconds = 10) { loads.all { it.isCompleted } }
        // Both loads have completed by now, so await returns at once, with the results in call
        // order: first, then second.
        return runBlocking { loads.map { it.await() } }
    }

    @Test
    fun aHeaderReboundWithoutAHandlerNoLongerRunsTheOldOne() = RunningApp().use { app ->
        val holder = ActionHeaderViewHolder(LayoutInflater.from(app.activity).inflate(R.layout.article_list_block_header, null))
        var taps = 0
        holder.bind(ArticleListBlockHeaderContent(null, "Shipping", clickHandler = { taps++ }))
        // The second content has no clickHandler, so the holder has to drop the first one's
        // handler on rebind, and the click below counts nothing.
        holder.bind(ArticleListBlockHeaderContent(null, "Energy"))
        holder.itemView.findViewById<android.view.View>(R.id.header_view).performClick()
        assertEquals(0, taps)
    }
}
