package dk.jp.android.features.mediaPlayer.podcast

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.spreaker.episode.SpreakerEpisode
import dk.jp.common.JPLog
import kotlinx.serialization.decodeFromString
import network.HttpClientProvider
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import serialization.StringSerializer
import util.SerializerProvider

internal class EpisodeDownloadCoroutine(
    private val url: HttpUrl
) {

    /**
     * Returns null on any failure. The network call blocks, so run this off the main thread, as
     * the caller does on Dispatchers.IO.
     */
    suspend fun invokeSuspend () : SpreakerEpisode? {

        val serializer = SerializerProvider(JpApplication.instance).provide()
        val crashlytics = Firebase.crashlytics
        var response: Response? = null

        return try {

            val request: Request =
                Request
                    .Builder()
                    .url(url)
                    .build()

            response = HttpClientProvider.client().newCall(request)
                    .execute()

            // A missing or blank body yields null without anything logged.
            val str = response.body?.string()

            // Only string based formats can decode the response body
            if (serializer !is StringSerializer) {
                // Thrown inside the try, so the outer catch logs it and null is returned.
                throw IllegalArgumentException().fillInStackTrace()
            }
            val format = serializer.format()

            var episode: SpreakerEpisode? = null
            if (!str.isNullOrBlank()) {
                try {
                    episode = format.decodeFromString<SpreakerEpisode>(str)
                } catch (exception: Exception) {
                    // The URL key is set first so the logged exception carries it.
                    crashlytics
                            .setCustomKey("url", url.toString())
                    JPLog.logException(
                        crashlytics,
                        "downloadClassAsync()",
                        exception,
                        ""
                    )
                }
            }
            episode
        } catch (exception : Exception) {
            crashlytics
                    .setCustomKey("url", url.toString())
            JPLog.logException(
                crashlytics,
                "downloadClassAsync",
                exception.fillInStackTrace(),
                ""
            )
            null

        } finally {
            // Runs even after an exception; response is still null if execute threw.
            response?.body?.closeQuietly()
            response?.closeQuietly()
        }
    }

}
