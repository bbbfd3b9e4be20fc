/*
 * Sends each tracking call on to up to two trackers. Page views go at once, on the calling thread,
 * to the audience-measurement tracker, and in a background coroutine to the Snowplow tracker.
 * Other events go to the Snowplow tracker only. Both trackers are created with this instance and
 * live as long as it does.
 */
package app.analytics

import android.content.Context
import app.auth.AuthManager
import app.auth.DeviceInformationProvider
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The app's tracking entry point: page and screen views, job-ad impressions and podcast playback
 * go to the tracker; page views also to the audience measurement (off without its key).
 */
class JpTracking(
    private val applicationContext: Context,
    deviceInformationInterface: DeviceInformationProvider,
    authManager: AuthManager,
) {
    private val analyticsTracker = AnalyticsTracker(applicationContext, deviceInformationInterface, authManager)

    private val gemiusTracker = GemiusTracker(applicationContext, deviceInformationInterface)

    // Events are sent in the background; callers do not wait for them.
    private val scope = CoroutineScope(EmptyCoroutineContext)

    private fun send(block: suspend () -> Unit) {
        // Each event runs in its own coroutine on Default, so two events may reach the tracker in
        // either order.
        scope.launch(Dispatchers.Default) { block() }
    }

    /** The audience measurement's user agent for web views, once it has arrived. */
    val userAgent: String? get() = gemiusTracker.getUserAgent()

    /** A page view of a screen. */
    fun track(fragmentName: String) {
        // Sent on the caller's thread, before the background event is started.
        gemiusTracker.sendPageView(applicationContext)
        send { analyticsTracker.trackScreenView(fragmentName) }
    }

    /** A page view of an article; entityRef names where it was opened from when outside the app. */
    fun track(
        fragmentName: String,
        pageId: Int?,
        article: Article,
        entityRef: AnalyticsTracker.ArticleEntityRef?,
        position: Int? = null,
    ) {
        gemiusTracker.sendPageView(applicationContext)
        // The page id is added to the label: name "Article" with page 12 gives "Article/12", and
        // without a page id the name is used alone.
        send { analyticsTracker.trackArticleView(pageId?.let { "$fragmentName/$it" } ?: fragmentName, article, position, entityRef) }
    }

    /** One impression of each job ad shown (the list keys job ads by their numeric tracking id). */
    fun track(ids: Set<Int>) = send { analyticsTracker.trackJobAdImpression(ids.map { it.toString() }.toSet()) }

    /**
     * trackScreen and trackScreenView send the same event.
     */
    fun trackScreen(screenName: String) = send { analyticsTracker.trackScreenView(screenName) }

    fun trackScreenView(screenName: String) = send { analyticsTracker.trackScreenView(screenName) }

    /**
     * Podcast playback events are passed through unchanged.
     */
    fun trackPodcast(episode: PodcastEpisode, action: AnalyticsTracker.PlaybackAction, position: Long) =
        send { analyticsTracker.trackPodcast(episode, action, position) }
}
