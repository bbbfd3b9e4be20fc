/*
 * Carries a pending Deferred value and a Supplier for failure, view type 14.
 */
package app.article.blocks

import app.podcast.Supplier
import kotlinx.coroutines.Deferred

class PodcastEpisodeBlock(
  val deferredPodcastFactory: Deferred<*>,
  val doWhenFailing: Supplier
): ContentItem {
  override val viewType: Int = 14
}
