package dk.jp.android.features.articleList

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/**
 * Runs three collectors side by side while the activity is at least STARTED.
 */

internal suspend fun ArticleListActivity.startedLoops() = repeatOnLifecycle(Lifecycle.State.STARTED) {
    // Each collector gets its own coroutine. All are cancelled when the activity drops below
    // STARTED and relaunched when it returns.
    launch { observePlaybackStateFlow() }

    launch { observePodcastFlagFlow() }

    launch { collectPodcastMetadata(this) }
}
