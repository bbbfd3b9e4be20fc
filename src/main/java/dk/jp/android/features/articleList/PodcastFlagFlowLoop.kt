/*
 * Collects the podcast service's stopped flag until the flow ends or the caller is cancelled,
 * returning at once when no service is bound.
 */
package dk.jp.android.features.articleList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stops podcast playback when the service signals it.
 */
class PodcastFlagFlowLoop(private val activity: ArticleListActivity) {

    suspend fun run(scope: CoroutineScope) {

        val service = activity.podcastService ?: return
        service.stoppedFlowField.collect {
            // Each value gets its own main-thread job in the given scope, so the stop runs on the
            // UI thread while collection keeps going.
            scope.launch(Dispatchers.Main) {
                if(it) {
                    activity.stopPodcastPlayback()
                }
            }
        }

    }
}
