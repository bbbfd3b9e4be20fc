/*
 * Starts playback of one episode through the service at a fixed position, passing true as the
 * flag.
 */
package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode

class ApplyPosition(
    private val service: PodcastService,
    private val episode: PodcastEpisode,
    private val position: Long,
) {
    suspend fun invoke() {
        service.playEpisode(episode, true, position)
    }
}
