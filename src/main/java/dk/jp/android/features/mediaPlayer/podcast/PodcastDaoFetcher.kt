/*
 * Fetches the podcast DAO from the service's Room database and hands it to a suspended caller
 * through the continuation it was built with.
 */
package dk.jp.android.features.mediaPlayer.podcast

import dao.PodcastDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Single-use, because a continuation may be resumed only once.
 */
class PodcastDaoFetcher(
    private val service: PodcastService,
    private val continuation: Continuation<PodcastDao?>,
) {
    /**
     * Call invoke once per instance.
     */
    suspend fun invoke() {
        val podcastDao = service.getRoomDatabase().podcastDao()
        // The caller receives the DAO through this continuation.
        continuation.resume(podcastDao)
    }
}
