/*
 * Base for podcast data sources. Subclasses build the PodcastEpisode and can load its artwork
 * through downloadNotificationImage, while tag gives their log messages the subclass's name.
 */
package app.parcel

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Podcast data from the podcast API that can be turned into a playable PodcastEpisode.
 */
abstract class PodcastFactory {

    protected val tag: String
        get() = javaClass.simpleName

    abstract suspend fun createPodcastEpisode(context: Context): PodcastEpisode

    /**
     * The episode image for the player notification; null when it cannot be loaded.
     */
    protected suspend fun downloadNotificationImage(context: Context, url: String): Bitmap? =
        withContext(Dispatchers.IO) {
            try {
                // submit().get() blocks until Glide finishes, which is why this runs on
                // Dispatchers.IO; the application context keeps the load from being tied to an
                // activity.
                Glide.with(context.applicationContext).asBitmap().load(url).submit().get()
            } catch (e: Exception) {
                // Any load failure becomes null, so a missing image never stops the episode from
                // being built.
                null
            }
        }
}
