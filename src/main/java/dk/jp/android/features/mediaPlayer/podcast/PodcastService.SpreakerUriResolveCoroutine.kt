package dk.jp.android.features.mediaPlayer.podcast

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.coroutines.EmptyCoroutineContext

internal class SpreakerUriResolveCoroutine(
    private val uri: Uri,
    private val service: PodcastService
) {

    suspend fun invokeSuspend(coroutineScope: CoroutineScope) {

        // A string that is not a valid HTTP URL ends here without effect.
        uri.toString().toHttpUrlOrNull()?.let { uri ->

            val episode = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
                EpisodeDownloadCoroutine(uri)
                    .invokeSuspend()
            }.await()

            // A failed download changes nothing.
            if (episode != null) {

                episode.createPodcastEpisode(service)
                    .let { episode ->
                        coroutineScope.launch(Dispatchers.Main) {
                            EpisodeSetCoroutine(
                                service,
                                episode
                            ).invokeSuspend()
                        }
                    }
            }
        }
    }

}
