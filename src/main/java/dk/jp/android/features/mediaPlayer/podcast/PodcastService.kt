package dk.jp.android.features.mediaPlayer.podcast

import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PodcastService {

    class EpisodeLoader(
        private val episode: PodcastEpisode?,
        private val service: PodcastService
    ) {
        suspend fun CoroutineScope.init() {
            // A null episode does nothing.
            if (episode == null) {
                return
            }

            // The state is built on the main thread before saving starts. The save runs on IO as a
            // child of this scope, so init returns without waiting for it.
            val playbackState = withContext(Dispatchers.Main) {
                PlaybackStateCoroutine(episode, service)
            }

            launch(Dispatchers.IO) {
                SavePlaybackStateCoroutine(service, playbackState)
            }
        }
    }
}
