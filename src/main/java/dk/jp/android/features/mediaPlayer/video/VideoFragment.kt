/*
 * Plays a video from a URL argument inside a fullscreen dialog fragment. The ExoPlayer is built
 * lazily from the application context, given its media item, and attached to the StyledPlayerView
 * in a coroutine started by onCreateView. preparePlayback applies every play/pause change on the
 * main dispatcher and first re-prepares a player that has an error. onPause saves the player's
 * playWhenReady in an AtomicBoolean and onResume restores it. The end of playback or the stop
 * control closes the dialog, and onDestroy stops and releases the player on the view.
 */
package dk.jp.android.features.mediaPlayer.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.utils.FullscreenDialogFragment
import dk.jp.common.JPLog
import dk.jp.android.databinding.FragmentVideoBinding
import playback.PlayerFactory
import app.analytics.getClassSimpleName
import app.analytics.parseUriSafely
import dk.jp.android.R.id as ResId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class VideoFragment : FullscreenDialogFragment() {

    private lateinit var videoPlayerView:StyledPlayerView
    private var binding: FragmentVideoBinding? = null
    /**
     * Evaluated once, at first access; if the fragment has no context then, null is cached and no
     * player is ever created.
     */
    private val playerLazy by lazy{
        context?.applicationContext?.let {
            PlayerFactory.create(it, C.AUDIO_CONTENT_TYPE_MOVIE)
        }
    }
    // Player currently attached to the view, or null before the view has been set up
    private val player: ExoPlayer?
        get() = if (::videoPlayerView.isInitialized) videoPlayerView.player as? ExoPlayer else null
    /**
     * Starts true, so the first onResume asks for playback before any pause has saved a value.
     */
    private val playWhenReady = AtomicBoolean(true)

    companion object {
        @Suppress("unused", "LocalVariableName")
        fun newInstance(stringUrl: String) = VideoFragment().apply {
            arguments = Bundle().apply {
                putString("url_key", stringUrl)
            }
        }
    }
    fun getUrlArgument() = arguments?.getString("url_key")

    /**
     * The listener is added even when the URL is null or cannot be parsed, and a failing
     * setMediaItem is logged with the URL as a Crashlytics key, after which prepare still runs.
     */
    private fun attachMedia(player: ExoPlayer, url: String?): ExoPlayer {
        url?.let { videoUrl ->
            videoUrl.parseUriSafely()?.let { uri ->
                val mediaItem = MediaItem.fromUri(uri)
                try{
                    player.setMediaItem(mediaItem)
                }catch(e: Exception){
                    val firebaseCrashlytics = Firebase.crashlytics
                    firebaseCrashlytics.setCustomKey("videoUrl", videoUrl)
                    JPLog.logException(firebaseCrashlytics, this.getClassSimpleName(), e.fillInStackTrace())
                }
                player.prepare()
            }
        }
        // Reaching STATE_ENDED closes the fullscreen dialog.
        player.addListener(object: Player.Listener{
            override fun onPlaybackStateChanged(playbackState: Int) {
                if(playbackState == Player.STATE_ENDED){
                    this@VideoFragment.exitFullscreen()
                }
                @Suppress("DEPRECATION")
                super.onPlaybackStateChanged(playbackState)
            }
        })
        return  player
    }
    
    private fun preparePlayback(player: ExoPlayer, playWhenReady: Boolean) {
        // Dispatchers.Main dispatches rather than running inline, so calls queue in order and take
        // effect after the current callback returns.
        lifecycleScope.launch(Dispatchers.Main){
            if(player.playerError != null){
                player.prepare()
            }
            player.playWhenReady = playWhenReady
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflated = FragmentVideoBinding.inflate(inflater, container, false)
        binding = inflated
        lifecycleScope.launch(Dispatchers.Main){
            inflated.let{ binding->
                binding.videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                // The ratio reduces to 5/3; with fixed width, a 1080 px wide frame gets a height
                // of 648 px.
                binding.videoFrame.setAspectRatio(16/9f/((16/9f)/(5/3f)))
                videoPlayerView = binding.videoPlayer
                videoPlayerView.setKeepContentOnPlayerReset(true)
                // The stop control may not exist in the layout, in which case no click handler is
                // set.
                binding.videoPlayer.findViewById<android.view.View?>(ResId.exo_stop)?.setOnClickListener {this@VideoFragment.exitFullscreen()}
                // When no player could be created, the view gets null and shows nothing.
                videoPlayerView.setPlayer(playerLazy?.let{player->
                    attachMedia(player,getUrlArgument()).let { attachedPlayer ->
                        preparePlayback(attachedPlayer, false)
                        // Reads the player still on the view, before setPlayer assigns the new
                        // one; with none, the position falls back to 0.
                        if((this@VideoFragment.player?.currentPosition ?: 0L) > 0L){
                            attachedPlayer.seekTo(this@VideoFragment.player?.currentPosition ?: 0L)
                        } else{
                            attachedPlayer.seekTo(0L)
                        }
                        // Queued after the earlier false call, so the final state is playing.
                        preparePlayback(attachedPlayer, true)
                        attachedPlayer
                    }
                })
            }
        }
        return inflated.root
    }
    override fun onPause() {
        // Captured before the queued pause runs, so it holds the live value the user had.
        playWhenReady.set(playerLazy?.playWhenReady ?: false)
        playerLazy?.let{
            preparePlayback(it, false)
        }
        super.onPause()
    }
    override fun onResume() {
        playerLazy?.let {
            preparePlayback(it, playWhenReady.get())
        }
        super.onResume()
    }
    override fun onDestroy() {
        player?.let{player->
            player.stop()
            player.release()
        }
        super.onDestroy()
    }
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}
