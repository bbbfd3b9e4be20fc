/*
 * PodcastFragment shows podcast artwork, title, a play/pause button and elapsed/total time, and
 * forwards button taps to the hosting activity's podcast methods. When the view is created it
 * copies the activity's current metadata and playback state into the views. updateMetadata and
 * updatePlaybackState launch main-thread coroutines that refresh the views and store the duration.
 * scheduleUpdate posts a 600 ms poll that reads the activity's podcastPosition, shows it, reports
 * it back and reposts itself while the resumed flag is true. onResume and a playing state set that
 * flag with compareAndSet so only one polling chain starts; onPause and non-playing states clear
 * it, so the chain ends after its next run.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.databinding.FragmentPodcastBinding
import dk.jp.android.R
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import image.glide.loadImage
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.analytics.JpTracking
import app.analytics.getClassSimpleName
import app.analytics.nonBlankOrNull

/**
 * Handles podcast controls and playback updates.
 */
@AndroidEntryPoint(BaseFragment::class)
class PodcastFragment : Hilt_PodcastFragment() {
    private var binding: FragmentPodcastBinding? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Gates the polling loop; a false-to-true switch starts the only chain, and clearing it lets
     * the pending run finish without reposting.
     */
    private val resumed = AtomicBoolean(false)
    /**
     * Stays -1 until metadata arrives; formatTime shows it as the total.
     */
    private var duration = -1L
    /**
     * Last media id sent to tracking, so each distinct item is tracked once.
     */
    private var mediaId: String? = null

    /**
     * Field-injected; updateMetadata checks isInitialized before using it.
     */
    @Inject
    lateinit var jpTracking: JpTracking

    /**
     * Create the podcast view and bind controls.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutBinding = FragmentPodcastBinding.inflate(inflater, container, false)
        binding = layoutBinding
        layoutBinding.apply {
            // Forward and skip both move to the next episode.
            forwardButton.setOnClickListener { getArticleListActivity()?.playPodcastNext() }

            skipButton.setOnClickListener { getArticleListActivity()?.playPodcastNext() }

            rewindButton.setOnClickListener { getArticleListActivity()?.playPodcastPrevious() }
            stopButton.setOnClickListener {
                lifecycleScope.launch(Dispatchers.Main) {
                    getArticleListActivity()?.stopPodcastPlayback()
                }
            }
            // Seeds the views from what the activity already holds instead of waiting for the next
            // callback.
            lifecycleScope.launch(Dispatchers.Main) {
                val activity = getArticleListActivity()
                activity ?: return@launch
                activity.mediaMetadata?.let { metadata ->
                    this@PodcastFragment.updateMetadata(metadata)
                }
                activity.playbackState?.let { state ->
                    updatePlaybackState(state)
                }
            }
        }
        return layoutBinding.root
    }

    /**
     * Post one more position update, notify the activity and clear the binding.
     */
    override fun onDestroyView() {
        // resumed may already be false, so this runs once; binding is null by then, so only
        // activity.updatePosition takes effect.
        scheduleUpdate()
        getArticleListActivity()?.refreshPlaybackState()
        binding = null
        super.onDestroyView()
    }

    /**
     * Pause playback updates when not visible.
     */
    override fun onPause() {
        resumed.set(false)
        super.onPause()
    }

    /**
     * Start playback updates when visible.
     */
    override fun onResume() {
        super.onResume()
        // compareAndSet avoids a second chain if a playing state already started polling.
        if (resumed.compareAndSet(false, true)) {
            scheduleUpdate()
        }
    }

    /**
     * Format the current position and total duration.
     */
    private fun formatTime(position: Long): String? {
        // Returns null when detached, which clears the time text.
        val context = context ?: return null
        // Position on the first line, total in parentheses on the second, formatted by
        // PodcastEpisode.formatDuration.
        return "${PodcastEpisode.formatDuration(context, position)}\n(${
            PodcastEpisode.formatDuration(
                context,
                duration
            )
        })"
    }

    /**
     * Update UI metadata from the current media item.
     */
    fun updateMetadata(metadata: MediaMetadataCompat) {
        lifecycleScope.launch(Dispatchers.Main) {
            val currentMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            // A blank id drops the whole update, including artwork, title and duration.
            if (currentMediaId.isNullOrBlank()) return@launch
            // If jpTracking is not yet injected, mediaId stays unchanged, so a later call with the
            // same id still tracks.
            if (this@PodcastFragment::jpTracking.isInitialized && currentMediaId != mediaId) {
                mediaId = currentMediaId
                jpTracking.track(this@PodcastFragment.getClassSimpleName() ?: "PodcastFragment")
            }
            // Prefers the art URI and falls back to the display icon URI; blank strings count as
            // absent.
            val imageUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
                ?.nonBlankOrNull()
                ?: metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
                    ?.nonBlankOrNull()
            imageUrl?.let { url -> binding?.artworkView?.loadImage(url) }
            (metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                ?.nonBlankOrNull()
                ?: metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
                    ?.nonBlankOrNull())
                ?.let { title ->
                    binding?.titleView?.text = title
                }
            // MediaMetadataCompat.getLong gives 0 when the key is missing, so the total then shows
            // as zero.
            duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        }
    }

    /**
     * Update playback state and play/pause button.
     */
    fun updatePlaybackState(state: PlaybackStateCompat) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Ignored once the view is gone.
            val viewBinding = binding ?: return@launch
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                if (resumed.compareAndSet(false, true)) {
                    scheduleUpdate()
                }
                with(viewBinding.playButton) {
                    setImageResource(R.drawable.ic_podcast_pause)
                    // The listener is replaced on each state, so the button toggles between pause
                    // and play.
                    setOnClickListener {
                        getArticleListActivity()?.pausePodcast()
                    }
                }
            } else {
                // Stops reposting; the scheduleUpdate below still posts one last refresh so the
                // shown time matches the paused or stopped position.
                resumed.set(false)
                with(viewBinding.playButton) {
                    setImageResource(R.drawable.ic_podcast_play)
                    setOnClickListener {
                        getArticleListActivity()?.playPodcast()
                    }
                }
                scheduleUpdate()
            }
        }
    }

    /**
     * Pull current position from the activity and update the UI.
     */
    private fun scheduleUpdate(): Boolean {
        // Returns whether the handler accepted the post.
        return handler.postDelayed(
            {
                val activity = getArticleListActivity()
                val state = activity?.playbackState?.state
                // Other states, such as buffering, skip the position read, but the loop keeps
                // reposting.
                if (activity != null && state in setOf(
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.STATE_PLAYING
                    )
                ) {
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        activity.podcastPosition
                            ?.also { position ->
                                binding?.timeView?.text = formatTime(position)
                                activity.updatePosition(position)
                            }
                    }
                }
                // onPause or a non-playing state clears the flag and ends the chain here.
                if (resumed.get()) {
                    scheduleUpdate()
                }
            },
            600L
        )
    }
}
