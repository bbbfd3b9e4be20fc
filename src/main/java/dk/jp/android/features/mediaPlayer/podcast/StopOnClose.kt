package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import utils.PodcastTracker

/**
 * The position is captured at construction, not read when the event is tracked.
 */
class StopOnClose(
    private val service: PodcastService,
    private val episode: PodcastEpisode,
    private val position: Long,
) {
    suspend fun invoke() {
        service.tracking.trackPlayback(episode, PodcastTracker.PlaybackEvent.StoppedAppClose, position)
    }
}
