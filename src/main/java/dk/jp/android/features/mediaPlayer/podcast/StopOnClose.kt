/*
 * Records an analytics event that the episode stopped because the app closed, at the given
 * position.
 */
package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import app.analytics.AnalyticsTracker

class StopOnClose(
    private val service: PodcastService,
    private val episode: PodcastEpisode,
    private val position: Long,
) {
    suspend fun invoke() {
        service.jpTracking.trackPodcast(episode, AnalyticsTracker.PlaybackAction.StoppedAppClose, position)
    }
}
