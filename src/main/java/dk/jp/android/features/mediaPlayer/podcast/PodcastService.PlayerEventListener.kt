package dk.jp.android.features.mediaPlayer.podcast

import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.v_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PlayerEventListener(
    private val service : PodcastService
) : v_2.d_2 {

    /**
     * Only the end state triggers work here.
     */
    override fun F(state: Int) {

        when (state) {
            // Playback of the current episode has ended
            4 -> {

                // With no current episode the end is not tracked.
                service.currentEpisode?.let {
                    service
                        .lifecycleScope
                        .launch(Dispatchers.Main) {
                            PlaybackStoppedCoroutine(
                                service,
                                it
                            ).invokeSuspend()
                        }
                }
            }
        }

        // Called for every state, including the handled one.
        super.F(state)
    }

}
