/*
 * Looks up an episode's stored playback position through the service's podcast DAO and resumes the
 * waiting coroutine with it. Lookup exceptions are logged to Crashlytics with an empty message and
 * are then treated like a missing position.
 */
package dk.jp.android.features.mediaPlayer.podcast

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import app.config.logTag
import kotlin.coroutines.resume

/**
 * Resumes the continuation with the saved playback position, or defaultPosition as a fallback.
 */
class ResolveSavedPosition(
    private val service: PodcastService,
    private val episode: PodcastEpisode,
    private val defaultPosition: Long,
    private val continuation: CancellableContinuation<Long>,
) {
    suspend fun invoke() {
        // Stays null unless the lookup completes. A saved 0 is used as it is, because only null
        // falls back.
        var savedPosition: Long? = null
        try {
            // Suspends until the service provides its DAO.
            val podcastDao = PodcastService.awaitPodcastDao(service)

            // A null DAO, an unknown episode or a null position all lead to the fallback.
            savedPosition = podcastDao?.findEpisode(episode.episodeId)?.position
        } catch (e: Exception) {
            JPLog.logException(
                Firebase.crashlytics,
                service.logTag(),
                e,
                "",
            )
        }
        // Placed after the try/catch, so the continuation is resumed whether the lookup failed or
        // not.
        continuation.resume(savedPosition ?: defaultPosition)
    }
}
