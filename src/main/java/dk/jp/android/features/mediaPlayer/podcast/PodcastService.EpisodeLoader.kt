package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import model.PodcastEntity

internal class EpisodeLoader(
    private val episode: PodcastEpisode,
    val savedService: PodcastService
) {

    suspend fun invokeSuspend()
                : PodcastEntity {

        // A finished episode is saved to start from the beginning
        val position =
            if (episode.duration()
                <= savedService.player.currentPosition)
                // E.g. duration 1800000 and position 1800000 give 0; position 600000 is kept. A
                // zero duration always saves 0.
                0L
            else
                savedService.player.currentPosition

        return PodcastEntity(
            episode.episodeId(),
            episode.title(),
            episode.description(),
            episode.showId(),
            episode.playbackUrl(),
            episode.imageUrl(),
            episode.duration(),
            position
        )
    }

}
