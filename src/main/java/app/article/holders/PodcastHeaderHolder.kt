/*
 * Shows a podcast header once two results loaded elsewhere, the episode list and the show details,
 * are both available. loadPodcast awaits them on a background dispatcher. When both are present,
 * bindShow sets the image and title on the main thread and makes the row open the episode list;
 * otherwise the row switches to a retry state. A retry click reuses whichever result already
 * arrived, rebuilds only the missing one through the factory pair carried by the block, and runs
 * loadPodcast again.
 */
package app.article.holders

import android.view.View
import app.analytics.getCoroutineScope
import app.article.blocks.ContentItem
import app.article.blocks.SpreakerEpisodesBlock
import dk.jp.android.databinding.PodcastHeaderBinding
import dk.jp.android.R.drawable as DrawableIds
import dk.jp.android.R.string as StringResources
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.spreaker.show.SpreakerShow
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import dk.jp.common.JPLog
import image.glide.loadImage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PodcastHeaderHolder(view: View) : ArticleContentHolder(view) {

    private val binding = PodcastHeaderBinding.bind(itemView)

    override fun bindContent(content: ContentItem) {
        val item = content as SpreakerEpisodesBlock

        // The casts let loadPodcast treat a null result as a failed load that leads to the retry
        // state.
        @Suppress("UNCHECKED_CAST")
        loadPodcast(
            item.deferredSpreakerShowEpisodes as Deferred<SpreakerShowEpisodes?>,
            item.deferredSpreakerShow as Deferred<SpreakerShow?>,
            item.doWhenFailing
        )
    }

    private fun bindShow(showEpisodes: SpreakerShowEpisodes, show: SpreakerShow) {
        getCoroutineScope().launch(Dispatchers.Main) {
            val showModel = show.response.show
            val title = showModel.title

            binding.podcastImage.loadImage(showModel.imageUrl)
            binding.titleView.text = title

            itemView.setOnClickListener { openEpisodes(title, showEpisodes) }
        }
    }

    private fun openEpisodes(title: String, episodes: SpreakerShowEpisodes) {
        // Nothing opens when getArticleListActivity() returns null.
        getArticleListActivity()?.showSpreakerEpisodes(title, episodes)
    }

    private fun loadPodcast(
        deferredEpisodes: Deferred<SpreakerShowEpisodes?>,
        deferredShow: Deferred<SpreakerShow?>,
        onFailure: Pair<() -> Deferred<SpreakerShowEpisodes?>, () -> Deferred<SpreakerShow?>>
    ) {
        getCoroutineScope().launch(Dispatchers.Default) {
            try {
                // Hides a status view left visible by an earlier failed attempt before waiting
                // again.
                launch(Dispatchers.Main) {
                    binding.statusView.visibility = View.GONE
                }

                // The awaits run in order, so the show is read only after the episodes complete,
                // and an exception from either await goes to the catch below.
                val showPageEpisodeList = deferredEpisodes.await()
                val podCastShow = deferredShow.await()

                if (showPageEpisodeList != null && podCastShow != null) {
                    bindShow(showPageEpisodeList, podCastShow)
                } else {
                    launch(Dispatchers.Main) {
                        binding.podcastImage.setImageResource(DrawableIds.ic_logo_simple)
                        binding.statusView.visibility = View.VISIBLE
                        binding.titleView.text = itemView.context.getString(StringResources.retry_button)
                        // Each retry click starts a fresh load; a loaded result is wrapped in an
                        // already completed deferred. For example, loaded episodes with a null
                        // show call only onFailure.second().
                        itemView.setOnClickListener {
                            // Reuse what was already loaded, recreate the rest
                            val episodesDeferred = showPageEpisodeList
                                ?.let { episodes -> CompletableDeferred<SpreakerShowEpisodes?>(episodes) }
                                ?: onFailure.first()
                            val showDeferred = podCastShow
                                ?.let { loadedShow -> CompletableDeferred<SpreakerShow?>(loadedShow) }
                                ?: onFailure.second()

                            loadPodcast(episodesDeferred, showDeferred, onFailure)
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions are only logged and reported; unlike null results, they set up no
                // retry click.
                JPLog.logDebug(TAG, e.toString())
                JPLog.logException(Firebase.crashlytics, TAG, e.fillInStackTrace())
            }
        }
    }

    companion object {
        private final val TAG = PodcastHeaderHolder::class.java.simpleName
    }
}
