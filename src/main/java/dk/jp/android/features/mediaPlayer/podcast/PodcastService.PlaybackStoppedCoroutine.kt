package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import app.analytics.AnalyticsTracker

class PlaybackStoppedCoroutine(
    private val service: PodcastService,
    private val episode: PodcastEpisode
) {

    /**
     * Reports a finished stop for the episode together with the service's playback state flow.
     */
    suspend fun invokeSuspend() {

        service
            .tracking
            .track(
                episode,
                AnalyticsTracker.PlaybackAction.StoppedDone,
                service.playbackStateFlow
            )

    }

}
