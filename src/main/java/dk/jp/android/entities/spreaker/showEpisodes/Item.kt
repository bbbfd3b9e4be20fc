/*
 * Item holds one show episode, read from a serialized form whose snake_case keys map to its fields
 * and passed between components as a Parcelable. It turns the publishedAt text into a Date and
 * builds a PodcastEpisode from its fields plus a downloaded notification image.
 * createPodcastEpisode suspends until a child coroutine downloads the image and resumes the
 * waiting continuation with the finished episode.
 */
package dk.jp.android.entities.spreaker.showEpisodes

import android.content.Context
import android.os.Parcelable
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
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import app.parcel.PodcastFactory

@kotlinx.serialization.Serializable
@Parcelize
data class Item(
    var duration: Long = 0,
    @SerialName("episode_id") var episodeId: Int = 0,
    @SerialName("image_url") var imageUrl: String = "",
    @SerialName("playback_url") var playbackUrl: String = "",
    @SerialName("published_at") var publishedAt: String = "",
    @SerialName("show_id") var showId: Int = 0,
    var title: String = ""


): PodcastFactory(), Parcelable
{
    // Recomputed on every read with a fresh formatter; any parse failure, such as an empty
    // publishedAt, yields null instead of throwing.
    val date: Date? get() {
        var date: Date? = null;

        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The timestamp is read at a fixed GMT+1 offset, whatever the device zone.
            dateFormat.timeZone = TimeZone.getTimeZone("GMT+1")
            date = dateFormat.parse(publishedAt)
        }
        catch(_: Exception) { }
        return date
    }

    // Factory Pattern
    suspend override fun createPodcastEpisode(context: Context): PodcastEpisode
    {
        // Inside the launch block, this is the coroutine scope, so self keeps the Item reachable.
        val self = this

        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch {
                    val bitmap = downloadNotificationImage(context, self.imageUrl)

                    val podcastEpisode = PodcastEpisode(
                        episodeId = self.episodeId,
                        title = self.title,
                        description = null,
                        date = self.date,
                        showId = self.showId,
                        playbackUrl = self.playbackUrl,
                        imageUrl = self.imageUrl,
                        image = bitmap,
                        duration = self.duration,
                    )

                    cancellableContinuation.resume(podcastEpisode)

                }

                cancellableContinuation.invokeOnCancellation { throwable ->
                    if (throwable != null) {
                        // Logs only when cancellation carries a cause.
                        JPLog.logException(Firebase.crashlytics, tag, throwable.fillInStackTrace())
                    }
                }

            }
        }
    }
}
