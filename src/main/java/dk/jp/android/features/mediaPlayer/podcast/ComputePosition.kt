/*
 * Works out where an episode should resume, then hands that position to ApplyPosition on the main
 * dispatcher. It waits for the service's playback position and compares the formatted position
 * with the formatted episode duration. If the two texts match, or the lookup throws, playback
 * restarts from zero.
 */
package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ComputePosition(
    private val service: PodcastService,
    private val episode: PodcastEpisode,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Zero is both the fallback result and the value passed to awaitPlaybackStart.
        var desiredPosition = 0L

        try {
            val playbackPosition =
                PodcastService.awaitPlaybackStart(service, episode, desiredPosition)
            val podcastPositionPretty = PodcastEpisode.formatDuration(
                service.baseContext,
                playbackPosition,
            )
            val episodeDurationPretty = PodcastEpisode.formatDuration(
                service.baseContext,
                episode.duration,
            )

            // A position that shows as the full duration counts as finished
            if (podcastPositionPretty != episodeDurationPretty) {
                desiredPosition = playbackPosition
            }
        } catch (e: Exception) {
            // Nothing, play from beginning
        }
        // Launched rather than awaited, so invoke returns before the position is applied.
        scope.launch(Dispatchers.Main) {
            ApplyPosition(service, episode, desiredPosition).invoke()
        }
    }
}
