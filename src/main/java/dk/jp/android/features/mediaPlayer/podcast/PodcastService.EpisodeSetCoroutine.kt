package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode

internal class EpisodeSetCoroutine(
    private val service : PodcastService,
    private val episode : PodcastEpisode
) {
    /**
     * Suspends until awaitEpisodeStart returns; preparedEpisode is replaced only after that.
     */
    suspend fun invokeSuspend() {

        service.preparedEpisode =
                PodcastService.awaitEpisodeStart(
                    service,
                    episode
                )
    }

}
