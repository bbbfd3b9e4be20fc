package dk.jp.android.features.mediaPlayer.podcast

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.v_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import v5.a_2

/**
 * Handles only prepare or play from a URI; search, media id and custom command requests do
 * nothing.
 */
internal class UriMediaSessionCallback(
    private val service : PodcastService
) : a_2.i_2 {

    override fun e(playWhenReady: Boolean) {
    }

    override fun g(uri: Uri, playWhenReady: Boolean, extras: Bundle?
    ) {
        val uriString = uri.toString()

        // Other URIs are ignored with no error reported.
        if ((uriString.startsWith("https://api.spreaker.com/v2/episodes/"))) {

            // Resolving downloads the episode, so it runs on the IO dispatcher within the service
            // lifecycle.
            service
                .lifecycleScope
                .launch(Dispatchers.IO) {
                    SpreakerUriResolveCoroutine(
                        uri,
                        service
                    ).invokeSuspend(this)
                }
        }

    }

    /**
     * Returns false for every command.
     */
    override fun h(player: v_2, command: String,
                      extras: Bundle?, cb: ResultReceiver?
    ) : Boolean = false

    override fun a(query: String,
                         playWhenReady: Boolean, extras: Bundle?
    ) { /* Unapplicable */
    }

    override fun m(mediaId: String,
                         playWhenReady: Boolean,
                         extras: Bundle?) {
    }

    // Only preparing and playing from a URI is supported
    override fun f() : Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI

}
