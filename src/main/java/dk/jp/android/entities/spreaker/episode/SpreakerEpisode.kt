/*
 * Wraps a Spreaker episode API response and turns it into a PodcastEpisode for the media player.
 * createPodcastEpisode downloads the notification image in a child coroutine, then resumes the
 * suspended call with an episode built from the response fields and the parsed publish date.
 * Cancellation is only logged.
 */
package dk.jp.android.entities.spreaker.episode

import android.annotation.SuppressLint
import android.content.Context
import app.parcel.PodcastFactory
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.common.JPLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

@Serializable
data class SpreakerEpisode(
    val response: Response,
) : PodcastFactory() {
    companion object Utils {
        /**
         * toHttpUrl throws IllegalArgumentException if the id makes the string an invalid URL.
         */
        fun getHttpUrlFromId(id: String): HttpUrl = ("https://api.spreaker.com/v2/episodes/$id").toHttpUrl()
    }

    override suspend fun createPodcastEpisode(context: Context): PodcastEpisode =
        coroutineScope {
            // The call resumes only when the launched child finishes the image download, and
            // coroutineScope also waits for that child.
            suspendCancellableCoroutine { continuation ->
                launch {
                    val image =
                        downloadNotificationImage(
                            context = context,
                            url = response.episode.imageUrl,
                        )
                    continuation.resume(
                        PodcastEpisode(
                            episodeId = response.episode.episodeId,
                            title = response.episode.title,
                            description = response.episode.description,
                            date = date,
                            showId = response.episode.showId,
                            playbackUrl = response.episode.playbackUrl,
                            imageUrl = response.episode.imageUrl,
                            image = image,
                            duration = response.episode.duration,
                        ),
                    )
                }
                // Only a non-null cancellation cause is logged to Crashlytics. A null cause logs
                // nothing.
                continuation.invokeOnCancellation { cause -> cause?.let { exception -> JPLog.logException(Firebase.crashlytics, tag, exception.fillInStackTrace()) } }
            }
        }

    /**
     * This is recomputed on each access. publishedAt is read as yyyy-MM-dd HH:mm:ss at the fixed
     * offset GMT+1, with no daylight shift, and any parse failure yields null.
     */
    val date: Date?
        get() =
            @SuppressLint("SimpleDateFormat")
            try {
                // A new formatter is made on each access, so no SimpleDateFormat instance is
                // shared between threads.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                sdf.timeZone = TimeZone.getTimeZone("GMT+1")

                sdf.parse(response.episode.publishedAt)
            } catch (e: Exception) {
                null
            }
}
