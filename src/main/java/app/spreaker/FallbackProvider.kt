package app.spreaker

import dk.jp.android.entities.spreaker.show.SpreakerShow
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import kotlinx.coroutines.Deferred

/**
 * Start new downloads of a show's episodes (first) and of the show (second); used to retry.
 */
typealias FallbackProvider = Pair<() -> Deferred<SpreakerShowEpisodes?>, () -> Deferred<SpreakerShow?>>
