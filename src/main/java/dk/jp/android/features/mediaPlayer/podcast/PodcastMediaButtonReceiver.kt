package dk.jp.android.features.mediaPlayer.podcast

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import receiver.ReceiverBase
import app.analytics.getArticleListActivity

/**
 * Maps physical podcast buttons to playback actions.
 */
class PodcastMediaButtonReceiver : ReceiverBase() {
    /**
     * Dispatch hardware media keys to playback actions.
     */
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        context ?: return
        // Without an article list activity the key is dropped.
        val activity = context.getArticleListActivity() ?: return
        if (intent == null || intent.action != Intent.ACTION_MEDIA_BUTTON) return
        // API 33 added the typed getParcelableExtra; older versions need the deprecated untyped
        // call.
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        } ?: return
        // Keys are ignored unless a podcast fragment is shown. Only the key-down acts, so one press
        // (down and up) acts once.
        if (!activity.hasPodcastFragment() || event.action !in setOf(
                KeyEvent.ACTION_DOWN
            )
        )
            return
        // Other key codes, including play/pause toggle and next, are ignored.
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> activity.playPodcastNext()
            KeyEvent.KEYCODE_MEDIA_PLAY -> activity.playPodcast()
            KeyEvent.KEYCODE_MEDIA_STOP -> activity.stopPodcastPlayback()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> activity.pausePodcast()
            KeyEvent.KEYCODE_MEDIA_REWIND -> activity.playPodcastPrevious()
        }
    }
}
