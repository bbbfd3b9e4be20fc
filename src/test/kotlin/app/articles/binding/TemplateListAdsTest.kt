/*
 * Runs the template front page against StandInServer. use_bff_for_frontpages is turned off before
 * each test and back on after it, and each test first refreshes online. One test scrolls to the
 * job ads and checks that coming back to them adds no impressions; the other finds the first
 * banner slot and waits for it to hide when no ad fills it.
 */
package app.articles.binding

import adstate.AdViewState
import android.content.res.Configuration
import app.AuthConstants
import app.RunningApp
import app.analytics.AnalyticsTracker
import app.analytics.JpTracking
import app.onBackground
import app.sync.FetchMode
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.snowplowanalytics.snowplow.controller.TrackerController
import com.snowplowanalytics.snowplow.event.Structured
import dk.jp.android.features.bannerAds.AdManagerAdViewCompat
import dk.jp.android.features.bannerAds.JPBannerAdContentFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The template front page: job ads from the server at its end, and its banner slot, which never fills. */
@RunWith(RobolectricTestRunner::class)
class TemplateListAdsTest {
    @Before
    fun templates() {
        // AuthConstants is global, so the After method must restore the flag, or later tests would
        // run the template flavour.
        AuthConstants.use_bff_for_frontpages = false
    }

    @After
    fun bff() {
        AuthConstants.use_bff_for_frontpages = true
    }

    @Test
    fun jobAdsShowAtTheEndOfTheListWithOneImpressionEach() = online { app ->
        val list = app.lists().maxBy { it.adapter!!.itemCount }
        // The list with the most items is the front page; any smaller list on screen is skipped.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        app.waitFor("the job ads") { app.textView("Chartering manager") != null && app.textView("Port captain") != null }
        app.waitFor("their impressions") { impressions(app).size == 2 }

        // Scrolling away and back binds the job-ad rows again; the assertion below checks that
        // this adds no second impression.
        list.scrollToPosition(0)
        app.idle()
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Gives any duplicate impression about half a second to arrive before the assertion.
        repeat(10) { Thread.sleep(50); app.idle() }
        // Sorting by string means the order in which the two impressions arrived does not matter.
        assertEquals(listOf(listOf("7001"), listOf("7002")), impressions(app).sortedBy { it.toString() })
    }

    @Test
    fun aBannerSlotWithNoFillHides() = online { app ->
        val list = app.lists().maxBy { it.adapter!!.itemCount }
        val adapter = list.adapter as ArticleListAdapter
        // The first position for which the adapter gives a storage view is the banner slot.
        val position = (0 until adapter.itemCount).first { adapter.getOrCreateStorageView(app.activity, it) != null }
        list.scrollToPosition(position)
        val slot = adapter.getOrCreateStorageView(app.activity, position) as AdManagerAdViewCompat
        app.waitFor("the banner slot to hide") {
            slot.viewStateForOrientation(Configuration.ORIENTATION_PORTRAIT) == AdViewState.HIDE &&
                app.views { it is JPBannerAdContentFrame }.isEmpty()
        }
        // No ad consent at first start: the slot asked for the ad unit for users without it.
        assertEquals("/0/standin/frontpage_1_noconsent", (slot.getChildAt(0) as AdManagerAdView).adUnitId)
    }

    /**
     * The app started on the device's network and the user pulls the front page to refresh.
     */
    private fun online(block: (RunningApp) -> Unit) = RunningApp().use { app ->
        onBackground { app.activity.refreshData(FetchMode.ONLINE) }
        // The refresh has already run off the main thread, so the lists exist before the test body
        // starts.
        app.waitFor("the front page") { app.lists().isNotEmpty() }
        block(app)
    }

    /** The job-ad ids of each impression the tracker received. */
    private fun impressions(app: RunningApp): List<List<*>> {
        val field = JpTracking::class.java.getDeclaredField("analyticsTracker").apply { isAccessible = true }
        val tracker: TrackerController = (field.get(app.activity.jpTracking) as AnalyticsTracker).trackerController
        // Each impression event must have exactly one entity, whose jobAdIds list is returned;
        // single() fails on an event with none or several.
        return synchronized(tracker.tracked) { tracker.tracked.toList() }.filterIsInstance<Structured>()
            .filter { it.category == "JobAd" && it.action == "Impression" }
            .map { event -> (event.entities.single().data as Map<*, *>)["jobAdIds"] as List<*> }
    }
}
