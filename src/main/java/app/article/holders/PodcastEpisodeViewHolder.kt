/*
 * Binds a podcast episode block in an article list. The factory is awaited on IO, the episode is
 * built, and the row's image, title, duration, date and saved position are filled on Main. If the
 * factory yields null, the row becomes a retry button that requests a fresh deferred. The held
 * episode is shared by the play button, position lookup and updateState, and updateState changes
 * the button only when the activity's current media id matches this episode's id.
 */
package app.article.holders

import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import dk.jp.android.R
import app.analytics.formatRelativeDate
import app.analytics.getCoroutineScope
import app.article.blocks.ContentItem
import app.article.blocks.PodcastEpisodeBlock
import dk.jp.android.databinding.PodcastItemBinding
import app.parcel.PodcastFactory
import dk.jp.android.features.roomStorage.JPRoomDatabase
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.common.JPLog
import image.glide.loadImage
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PodcastEpisodeViewHolder(itemView: View) : ArticleContentHolder(itemView) {

    private val binding = PodcastItemBinding.bind(itemView)

    /**
     * Null until an episode is created, and reset to null when loading yields none; the play
     * button and updateState do nothing while it is null.
     */
    var episode: PodcastEpisode? = null
        private set

    override fun bindContent(block: ContentItem) {
        // The cast throws ClassCastException if any other block type is bound to this holder.
        block as PodcastEpisodeBlock
        @Suppress("UNCHECKED_CAST")
        loadEpisode(block.deferredPodcastFactory as Deferred<PodcastFactory?>, block.doWhenFailing)
    }

    private fun showPauseButton() {
        getCoroutineScope().launch(Dispatchers.Main) {
            with(binding) {
                ivPlayPause.setImageResource(R.drawable.ic_podcast_pause)
                btnPlayPause.setOnClickListener {
                    getArticleListActivity()?.playPodcast()
                }
            }
        }
    }

    /**
     * The click reads episode at tap time, so it plays whichever episode is held then and does
     * nothing if none is.
     */
    private fun showPlayButton() {
        getCoroutineScope().launch(Dispatchers.Main) {
            with(binding) {
                ivPlayPause.setImageResource(R.drawable.ic_podcast_play)
                btnPlayPause.setOnClickListener {
                    episode?.let { episode ->
                        getArticleListActivity()?.playEpisode(episode)
                    }
                }
            }
        }
    }

    /**
     * onFailure is passed along unchanged, so every retry can request another deferred and retry
     * again.
     */
    private fun loadEpisode(
        deferredCreator: Deferred<PodcastFactory?>,
        onFailure: () -> Deferred<PodcastFactory?>,
    ) {
        getCoroutineScope().launch(Dispatchers.IO) {
            try {
                // Runs before the await, so the row shows a play button while the factory is
                // pending.
                applyPlaybackState(PlaybackStateCompat.STATE_NONE)
                val episode = deferredCreator.await()
                    ?.createPodcastEpisode(itemView.context)
                if (episode != null) showEpisode(episode)
                else {
                    this@PodcastEpisodeViewHolder.episode = null
                    // Show a retry button that reloads the episode from a fresh deferred
                    launch(Dispatchers.Main) {
                        with(binding) {
                            ivPodcastImage.setImageResource(R.drawable.ic_logo_simple)
                            tvTitle.text = itemView.resources.getString(R.string.retry_button)
                            ivPlayPause.setImageResource(R.drawable.ic_podcast_retry)
                            btnPlayPause.setOnClickListener {
                                // Each tap starts a new load. Its first step calls
                                // applyPlaybackState with STATE_NONE, which swaps this retry
                                // listener back to a play listener.
                                loadEpisode(onFailure(), onFailure)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the await or from creating the episode is only logged and
                // reported, so the row is left as it was and gets no retry button.
                JPLog.logError(TAG, e.toString())
                JPLog.logException(Firebase.crashlytics, TAG, e.fillInStackTrace())
            }
        }
    }

    /**
     * Sets the text on Main whatever thread the caller is on.
     */
    fun setPositionText(formattedPosition: String) {
        getCoroutineScope().launch(Dispatchers.Main) {
            binding.tvPosition.text = formattedPosition
        }
    }

    /**
     * Does nothing when no episode or no episode id is held.
     */
    private fun loadPosition() {
        episode?.episodeId?.let { episodeId ->
            getCoroutineScope().launch(Dispatchers.IO) {
                var position: Long? = null
                try {
                    // The database is fetched on Main (and built there on first use), while the DAO
                    // query stays on IO.
                    val database = withContext(Dispatchers.Main) {
                        JPRoomDatabase.getDatabase(itemView.context.applicationContext)
                    }
                    position = database.podcastDao()
                        .findEpisode(episodeId)
                        ?.position
                } catch (e: Exception) {
                    JPLog.logException(Firebase.crashlytics, TAG, e, "")
                }
                // If the query fails or no saved episode is found, position falls back to 0, so
                // the row shows a zero duration rather than stale text.
                setPositionText(PodcastEpisode.formatDuration(itemView.context, position ?: 0L))
            }
        }
    }

    private fun showEpisode(episode: PodcastEpisode) {
        // Assigned before the Main launch, so a click or an updateState call arriving meanwhile
        // already sees the new episode.
        this.episode = episode
        getCoroutineScope().launch(Dispatchers.Main) {
            with(binding) {
                ivPodcastImage.loadImage(episode.imageUrl)
                tvTitle.text = episode.title
                tvDuration.text = "(" +
                    PodcastEpisode.formatDuration(itemView.context, episode.duration) + ")"
                tvDate.text = episode.date?.formatRelativeDate()
                loadPosition()
            }
        }
        // The current state is restored only if the activity's media id string equals
        // episodeId.toString(). Otherwise the play button set at the start of the load remains.
        getArticleListActivity()?.let { activity ->
            activity.mediaMetadata?.let { mediaMetadata ->
                if (mediaMetadata.getString(
                        android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                    ) == episode.episodeId.toString()) {
                    activity.playbackState?.let { playbackState ->
                        applyPlaybackState(playbackState.state)
                    }
                }
            }
        }
    }

    /**
     * A null argument falls back to the activity's stored playback state. Rows for other episodes
     * are set to play, so only the matching row can show pause. Nothing happens without an
     * activity or an episode.
     */
    fun updateState(playbackStateCompat: Int?) {
        JPLog.logDebug("updateState", "playbackStateCompat: $playbackStateCompat")

        getArticleListActivity()?.let { activity ->
            JPLog.logDebug("updateState", "before podcastEpisode")
            episode?.let { podcastEpisode ->
                JPLog.logDebug("updateState", "podcastEpisode: $podcastEpisode")

                if (activity.mediaMetadata?.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    == podcastEpisode.episodeId.toString())
                {
                    JPLog.logDebug("updateState", "METADATA_KEY_MEDIA_ID: ${activity.mediaMetadata
                        ?.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID)}")

                    (playbackStateCompat ?: activity.playbackState?.state)?.let { playbackStateCompat ->
                        JPLog.logDebug(
                            "updateState",
                            "playbackStateCompat: $playbackStateCompat"
                        )
                        applyPlaybackState(playbackStateCompat)
                    }
                } else showPlayButton()
            }
        }
    }

    /**
     * Only STATE_PLAYING shows pause; paused, buffering, none and every other state show play.
     * Each call also reloads the saved position.
     */
    private fun applyPlaybackState(playbackStateCompat: Int) {
        getCoroutineScope().launch(Dispatchers.Main) {
            if (playbackStateCompat == PlaybackStateCompat.STATE_PLAYING)
                showPauseButton()
            else showPlayButton()
            loadPosition()
        }
    }

    companion object {
        val TAG: String = PodcastEpisodeViewHolder::class.java.simpleName
    }
}
