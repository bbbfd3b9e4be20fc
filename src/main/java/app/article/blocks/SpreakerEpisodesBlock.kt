/*
 * Carries pending episode and show results plus a fallback provider, view type 15.
 */
package app.article.blocks

import app.spreaker.FallbackProvider
import kotlinx.coroutines.Deferred

class SpreakerEpisodesBlock(
    val deferredSpreakerShowEpisodes: Deferred<*>,
    val deferredSpreakerShow: Deferred<*>,
    val doWhenFailing: FallbackProvider
): ContentItem {
    override val viewType: Int = 15
}
