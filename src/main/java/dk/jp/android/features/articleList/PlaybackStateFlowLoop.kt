package dk.jp.android.features.articleList

import android.support.v4.media.session.PlaybackStateCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dk.jp.android.features.mediaPlayer.podcast.PodcastFragment

/**
 * Reacts to podcast playback state changes on the main thread.
 */
class PlaybackStateFlowLoop(private val activity: ArticleListActivity) {

    suspend fun run(scope: CoroutineScope) {

        // Without a podcast service, nothing is collected.
        val service = activity.podcastService ?: return
        // Collection suspends for as long as the flow runs. Each state is handled in its own
        // Main-thread coroutine in the given scope.
        service.playbackStateFlowField.collect {
            scope.launch(Dispatchers.Main) {
                when (it.state) {
                    PlaybackStateCompat.STATE_STOPPED -> activity.stopPodcastPlayback()
                    PlaybackStateCompat.STATE_PLAYING -> {


                        // The fragment is added only when none exists, so repeated playing states
                        // add no duplicates. Shows the player if no podcast fragment is present yet.
                        activity.supportFragmentManager.fragments.firstOrNull { pf -> pf is PodcastFragment } ?: activity.showPodcastFragment()
                    }
                }
                // Applied for every state, including after stopping.
                activity.updatePlaybackState(it)
            }
        }

    }
}
