/*
 * An end-to-end test. It waits for a front-page headline, taps it, and polls the tracker until a
 * screen-view event carries an article entity with the expected id and section.
 */
package app.analytics

import app.RunningApp
import com.snowplowanalytics.snowplow.controller.TrackerController
import com.snowplowanalytics.snowplow.event.ScreenView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening an article sends a page view with the article's entity to the tracker. */
@RunWith(RobolectricTestRunner::class)
class ArticlePageViewTest {
    @Test
    fun anArticlePageViewReachesTheTrackerWithTheArticleEntity() = RunningApp().use { app ->
        app.waitFor("the front page") { app.textView("Container rates fall for the third week") != null }
        app.tap("Container rates fall for the third week")
        app.waitFor("the article's page view") {
            articleEntities(tracker(app)).any { it["articleId"] == 10001 && it["sectionName"] == "Shipping" }
        }
    }

    /**
     * Copies the tracked list while holding its lock and then filters the copy, so reading never
     * overlaps with new events being added.
     */
    private fun articleEntities(tracker: TrackerController): List<Map<*, *>> =
        synchronized(tracker.tracked) { tracker.tracked.toList() }.filterIsInstance<ScreenView>()
            .flatMap { it.entities }.filter { it.schema == AnalyticsTracker.ARTICLE_SCHEMA }.map { it.data as Map<*, *> }

    /** The tracker the app's JpTracking sends to. */
    private fun tracker(app: RunningApp): TrackerController {
        // Reads the private tracker field by reflection; the name must match the field in
        // JpTracking.
        val field = JpTracking::class.java.getDeclaredField("analyticsTracker").apply { isAccessible = true }
        return (field.get(app.activity.jpTracking) as AnalyticsTracker).trackerController
    }
}
