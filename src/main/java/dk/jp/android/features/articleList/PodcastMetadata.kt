package dk.jp.android.features.articleList

import dk.jp.android.features.mediaPlayer.podcast.PodcastFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Forwards every metadata update from the activity's `PodcastService` to the
 * first `PodcastFragment` in the fragment manager, on the main thread.
 * Returns at once when there is no podcast service.
 * Invoked by `startedLoops` for the duration of STARTED state.
 */
internal suspend fun ArticleListActivity.collectPodcastMetadata(scope: CoroutineScope) {
    // With no service, nothing is collected until the loops restart on the next STARTED.
    val service = podcastService ?: return
    service.metadataFlowField.collect { metadata ->
        scope.launch(Dispatchers.Main) {
            // The fragment is looked up again for each update, so one attached later still
            // receives metadata. With no PodcastFragment, the update is dropped.
            val podcastFragment =
                supportFragmentManager.fragments
                    .filterIsInstance<PodcastFragment>()
                    .firstOrNull()
            podcastFragment?.updateMetadata(metadata)
        }
    }
}
