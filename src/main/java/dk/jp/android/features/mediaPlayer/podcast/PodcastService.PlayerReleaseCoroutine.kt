package dk.jp.android.features.mediaPlayer.podcast

import com.google.android.exoplayer2.j_2

internal class PlayerReleaseCoroutine(
    private val player           : j_2,
    private val playWhenReady    : Boolean,
    private val service          : PodcastService
) {
    /**
     * The notification manager gets the service player only when playback should start
     * immediately.
     */
    suspend fun invokeSuspend() {

        if (player.a() != null) {
            player.d()
        }

        if (playWhenReady) {
            service.playerNotificationManager.t(service.player)
        }

        player.u(playWhenReady)
    }
}
