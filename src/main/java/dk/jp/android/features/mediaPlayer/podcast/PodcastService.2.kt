package dk.jp.android.features.mediaPlayer.podcast

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.MediaItem
import app.analytics.AnalyticsTracker
import app.analytics.JpTracking
import core.nonBlankOrNull
import core.toUri
import dk.jp.android.R
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.roomStorage.JPRoomDatabase
import h0.o_2
import java.lang.ref.SoftReference
import javax.inject.Inject
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import media.BasePodcastService
import media.initialMetadata
import media.initialPlaybackState
import n7.j_2
import p7.l0_2
import p7.n_2
import playback.PlayerFactory

class PodcastService : BasePodcastService() {

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: v5.a_2
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var mediaControllerCallback: MediaControllerCompat.a_2
    private lateinit var playerNotificationManager: j_2

    @Inject
    lateinit var jpTracking: JpTracking

    @Inject
    lateinit var jpRoomDatabase: JPRoomDatabase

    private var currentEpisode: PodcastEpisode? = null

    val binder by lazy { PodcastBinder() }

    private val mediaSessionCallbackField by lazy {
        object : com.google.android.exoplayer2.v_2.h_2 {}
    }

    private val notificationChannel: n_2? by lazy<n_2?> { null }

    val mediaSessionAdapterField by lazy {
        object : j_2.f_2 {
            override fun c(notificationId: Int, dismissedByUser: Boolean) {
                // Dismissal removes the notification and drops foreground status. It does not
                // pause or stop the player.
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
    }

    val notificationAdapterField by lazy {
        object : v5.a_2.b_2 {}
    }

    private val player: com.google.android.exoplayer2.j_2 by lazy {
        PlayerFactory.create(applicationContext, 1).also {
            notificationChannel
            it.Y(mediaSessionCallbackField)
        }
    }

    private val metadataFlow = MutableStateFlow(initialMetadata())
    private val playbackStateFlow = MutableStateFlow(initialPlaybackState())
    private val stoppedFlow = MutableStateFlow(false)

    private val mediaIdFlow = MutableStateFlow<String?>(null)
    private val titleFlow = MutableStateFlow<String?>(null)
    private val descriptionFlow = MutableStateFlow<String?>(null)
    private val subtitleFlow = MutableStateFlow<String?>(null)
    private val mediaUriFlow = MutableStateFlow<Uri?>(null)
    private val iconUriFlow = MutableStateFlow<Uri?>(null)
    private val iconBitmapFlow = MutableStateFlow<Bitmap?>(null)
    private val artistFlow = MutableStateFlow<String?>(null)

    val metadataFlowField: StateFlow<MediaMetadataCompat> get() = metadataFlow
    val playbackStateFlowField: StateFlow<PlaybackStateCompat> get() = playbackStateFlow
    val stoppedFlowField: StateFlow<Boolean> get() = stoppedFlow

    val currentPlaybackPosition: Long get() = player.currentPosition

    // Ready, with no playback suppression.
    val isPlaying
        get() = player.b() == 3 && player.B() == 0

    /**
     * Each read builds a new scope with no Job. Work launched through it is not cancelled by
     * onDestroy or by lifecycleScope cancellation.
     */
    val scope: CoroutineScope get() = CoroutineScope(EmptyCoroutineContext)

    private fun updatePlayback(player: com.google.android.exoplayer2.j_2, playing: Boolean = true) {
        // Runs on lifecycleScope, so calls made after the service's lifecycle is destroyed never
        // reach the player.
        lifecycleScope.launch(Dispatchers.Main) {
            player.Z(playing)
        }
    }

    fun restart() {
        if (player.a0()) {
            seekTo(player.currentPosition, 0)
        }
    }

    fun play() {
        updatePlayback(player)
    }

    fun pause() {
        setEpisode()

        updatePlayback(player, false)

        val episode = currentEpisode

        if (episode != null) {
            scope.launch(Dispatchers.IO) {
                val position = withContext(Dispatchers.Main) { player.currentPosition }
                val savedPosition = awaitEpisodeStart(episode, position)
                withContext(Dispatchers.Main) {}
            }
        }
    }

    /**
     * pause runs first so its episode handling sees the player before it is stopped. stoppedFlow
     * is emitted asynchronously while the remaining steps run synchronously.
     */
    fun stop() {
        pause()
        lifecycleScope.launch(Dispatchers.Default) {
            stoppedFlow.emit(true)
        }
        player.stop()
        playerNotificationManager.t(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Null intents are ignored. Android can pass null here when it restarts a service, and onBind
     * and onStartCommand both route through this method.
     */
    private fun handleIntentInternal(intent: Intent?) {
        if (intent == null) return

        @Suppress("DEPRECATION") val episode: PodcastEpisode? = when {
            // The typed getParcelableExtra overload only exists from API 33; older releases need
            // the deprecated untyped call.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> intent.getParcelableExtra(
                PODCAST_EPISODE_KEY,
                PodcastEpisode::class.java
            )
            else -> intent.getParcelableExtra(PODCAST_EPISODE_KEY)
        }
        // Without an episode extra nothing happens. With one, the episode is played with -1L,
        // which playEpisode treats as having no start position.
        if (episode != null) {
            lifecycleScope.launch(Dispatchers.Main) {
                if (player.b0()) {
                    setEpisode()
                }

                launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        playEpisode(episode, true, -1L)
                    }
                }
            }
        }
    }

    fun fastForward() {
        val duration = resources.getInteger(R.integer.podcast_notification_increment_ms)
            .toLong()

        // A non-positive increment resource disables skipping entirely.
        if (player.a0() && duration > 0) {
            val current = player.currentPosition
            val ahead = current + duration
            val episode = currentEpisode
            // The target is clamped to the episode duration only when an episode is known.
            // Example: current 1790000, increment 15000, duration 1800000 gives 1800000.
            seekTo(current, episode?.let { min(ahead, it.duration) } ?: ahead)
        }
    }

    fun rewind() {
        val duration = resources.getInteger(R.integer.podcast_notification_increment_ms)
            .toLong()

        if (player.a0() && duration > 0) {
            val current = player.currentPosition
            // Clamped at zero. Example: current 5000, increment 15000 gives 0.
            seekTo(current, max(current - duration, 0L))
        }
    }

    /**
     * current is the position before the jump. SkippedFrom is tracked before SkippedTo. Without an
     * episode the seek still happens but nothing is tracked.
     */
    private fun seekTo(current: Long, position: Long) {
        player.h(position)

        val episode = currentEpisode

        if (episode != null) {
            jpTracking.trackPodcast(
                episode, AnalyticsTracker.PlaybackAction.SkippedFrom, current
            )

            jpTracking.trackPodcast(episode, AnalyticsTracker.PlaybackAction.SkippedTo, position)
        }
    }

    /**
     * The write is posted to the main thread, so currentEpisode may still hold the old value right
     * after this returns. With no argument it reassigns the current value.
     */
    fun setEpisode(podcastEpisode: PodcastEpisode? = currentEpisode) {
        scope.launch(Dispatchers.Main) {
            currentEpisode = podcastEpisode
        }
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)

        handleIntentInternal(intent)

        return binder
    }

    override fun onCreate() {
        super.onCreate()

        mediaSession = MediaSessionCompat(applicationContext, PodcastService::class.java.simpleName)
        mediaSession.h(true)

        mediaControllerCallback = object : MediaControllerCompat.a_2() {
            // Metadata that fails validateMetadata is dropped, so metadataFlow keeps the last
            // complete value.
            override fun d(metadata: MediaMetadataCompat?) {
                metadata?.let {
                    val result = validateMetadata(it)
                    result?.let { valid ->
                        lifecycleScope.launch(Dispatchers.Default) {
                            metadataFlow.value = valid
                        }
                    }
                }
            }

            override fun e(state: PlaybackStateCompat?) {
                state?.let {
                    lifecycleScope.launch(Dispatchers.Default) {
                        playbackStateFlow.value = it
                    }
                }
            }
        }

        mediaController = MediaControllerCompat(applicationContext, mediaSession)
            .also {
                it.f(mediaControllerCallback)
            }

        l0_2.a(
            applicationContext,
            channelId,
            R.string.podcast_notification_channel,
            R.string.podcast_notification_channel_description,
            NotificationManager.IMPORTANCE_LOW
        )

        val descriptionAdapter = object : j_2.e_2 {
            override fun a(player: com.google.android.exoplayer2.v_2): PendingIntent? {
                return null
            }

            override fun e(
                player: com.google.android.exoplayer2.v_2,
                callback: j_2.b_2,
            ): Bitmap? {
                // Art comes from the session metadata first, then its display icon, then the
                // cached bitmap.
                return buildMetadata(player).c(MediaMetadataCompat.METADATA_KEY_ART)
                    ?: buildMetadata(player).c(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON)
                    ?: iconBitmapFlow.value
            }

            override fun c(player: com.google.android.exoplayer2.v_2): String? {
                return buildMetadata(player).h(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)?.nonBlankOrNull()
                    ?: descriptionFlow.value
            }

            // The title is never null: "" is the last fallback.
            override fun b(player: com.google.android.exoplayer2.v_2): String {
                return buildMetadata(player).h(MediaMetadataCompat.METADATA_KEY_TITLE)?.nonBlankOrNull()
                    ?: buildMetadata(player).h(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)?.nonBlankOrNull()
                    ?: titleFlow.value
                    ?: ""
            }
        }

        // The action strings must match the keys built in b() and the cases handled in c().
        // Exactly one of pause and play is listed, chosen from player state.
        val customActionReceiver = object : j_2.d_2 {
            override fun a(player: com.google.android.exoplayer2.v_2): MutableList<String> {
                val actions = ArrayList<String>()
                actions.add("restart")
                actions.add("rewind")
                if (this@PodcastService.player.b0()) {
                    actions.add("pause")
                } else {
                    actions.add("play")
                }
                actions.add("fastforward")
                actions.add("stop")
                return actions
            }

            override fun b(
                context: Context,
                instanceId: Int,
            ): MutableMap<String, o_2.a_2> {
                val actions = HashMap<String, o_2.a_2>()
                // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
                // FLAG_CANCEL_CURRENT replaces any earlier intent for the same request.
                val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE

                fun addAction(action: String, icon: Int) {
                    // All six broadcasts share instanceId as request code, so their actions are
                    // what keeps the PendingIntents distinct. setPackage keeps delivery within
                    // this app.
                    val intent = Intent(action).setPackage(context.packageName)
                    val broadcast = PendingIntent.getBroadcast(context, instanceId, intent, flags)
                    actions[action] = o_2.a_2(icon, action, broadcast)
                }

                addAction("restart", R.drawable.mediaplayer_icon_previous)
                addAction("rewind", R.drawable.mediaplayer_icon_rewind)
                addAction("pause", R.drawable.mediaplayer_icon_pause)
                addAction("play", R.drawable.mediaplayer_icon_play)
                addAction("fastforward", R.drawable.mediaplayer_icon_fastforward)
                addAction("stop", R.drawable.mediaplayer_icon_stop)
                return actions
            }

            override fun c(
                player: com.google.android.exoplayer2.v_2,
                action: String,
                intent: Intent,
            ) {
                // An unknown action is ignored.
                when (action) {
                    "rewind" -> rewind()
                    "play" -> play()
                    "stop" -> stop()
                    "pause" -> pause()
                    "restart" -> restart()
                    "fastforward" -> fastForward()
                }
            }
        }

        playerNotificationManager = j_2.c_2(applicationContext, NOTIFICATION_ID, channelId)
            .c(descriptionAdapter)
            .d(mediaSessionAdapterField)
            .b(customActionReceiver)
            .a()
            .also {
                it.B(true)
                it.x(false)
                it.z(false)
                it.A(false)
                it.w(false)
                it.y(false)
                it.t(player)
                it.s(mediaSession.d())
                it.u(R.drawable.ic_podcast_notification)
                it.v(true)
                it.C(1)
            }

        mediaSessionConnector = v5.a_2(mediaSession)
            .also {
                val callback = object : v5.b_2(it.a) {
                    override fun n(
                        player: com.google.android.exoplayer2.v_2,
                        windowIndex: Int,
                    ): MediaDescriptionCompat {
                        // The description is built from metadata only when every field passes
                        // validateMetadata. Otherwise it comes from the cached flows, with title
                        // and media id defaulting to "".
                        return validateMetadata(buildMetadata(player))?.let { metadata ->
                            MediaDescriptionCompat.d_2()
                                .d(metadata.c(MediaMetadataCompat.METADATA_KEY_ART))
                                .withUri(metadata.h(MediaMetadataCompat.METADATA_KEY_ART_URI)?.nonBlankOrNull()
                                    ?: metadata.h(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)?.nonBlankOrNull())
                                .i(metadata.h(MediaMetadataCompat.METADATA_KEY_TITLE)?.nonBlankOrNull()
                                    ?: metadata.h(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                                .b(metadata.h(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION))
                                .f(metadata.h(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                                .g(metadata.h(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)?.toUri())
                                .c(null)
                                .a()
                        } ?: MediaDescriptionCompat.d_2()
                            .d(iconBitmapFlow.value)
                            .withUri(iconUriFlow.value?.toString())
                            .i(titleFlow.value ?: "")
                            .b(descriptionFlow.value)
                            .f(mediaIdFlow.value ?: "")
                            .g(mediaUriFlow.value)
                            .c(null)
                            .a()
                    }

                    // The builder is returned unchanged when value is null or does not convert to
                    // a Uri.
                    fun MediaDescriptionCompat.d_2.withUri(value: String?): MediaDescriptionCompat.d_2 =
                        value?.toUri()?.let { uri ->
                            this.e(uri)
                        } ?: this
                }

                it.L(player)
                it.K(notificationAdapterField)
                it.M(callback)
                it.J { currentPlayer -> buildMetadata(currentPlayer) }
            }
    }

    // Only metadata carrying art, an icon uri, a title, a description, a media id and a media uri is used.
    private fun validateMetadata(metadata: MediaMetadataCompat): MediaMetadataCompat? {
        val art = !metadata.a(MediaMetadataCompat.METADATA_KEY_ART)
        // This is true only when both keys fail, so either key is enough. The same holds for
        // title.
        val artUri = !metadata.a(MediaMetadataCompat.METADATA_KEY_ART_URI) &&
                !metadata.a(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)

        val title = !metadata.a(MediaMetadataCompat.METADATA_KEY_TITLE) &&
                !metadata.a(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)

        val description = !metadata.a(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)
        val mediaId = !metadata.a(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        val mediaUri = !metadata.a(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)

        // Any single missing group rejects the whole metadata.
        return if (
            art
            || artUri
            || title
            || description
            || mediaId
            || mediaUri
        ) null else metadata
    }

    private fun buildMetadata(fromMedia: com.google.android.exoplayer2.v_2): MediaMetadataCompat =
        v5.a_2.f_2(mediaController, null).b(fromMedia)

    /**
     * Each lateinit is checked first because reading an uninitialized one throws
     * UninitializedPropertyAccessException, for example after onCreate failed part way.
     */
    override fun onDestroy() {
        setEpisode()

        if (::mediaController.isInitialized && ::mediaControllerCallback.isInitialized) {
            // The controller callback is removed before the session is released so it no longer
            // receives updates.
            mediaController.h(mediaControllerCallback)
        }

        if (::mediaSessionConnector.isInitialized) {
            // The connector is detached from the player and its callbacks before the session is
            // released.
            mediaSessionConnector.J(null)
            mediaSessionConnector.K(null)
            mediaSessionConnector.M(null)
            mediaSessionConnector.L(null)
        }

        if (::mediaSession.isInitialized) {
            mediaSession.g()
        }

        if (::playerNotificationManager.isInitialized) {
            with(playerNotificationManager) {
                p()
                t(null)
            }
        }

        player.apply {
            n(mediaSessionCallbackField)
            notificationChannel
            release()
        }

        // The cached fields are cleared so the description fallbacks cannot serve stale values.
        currentEpisode = null

        descriptionFlow.value = null
        artistFlow.value = null
        mediaIdFlow.value = null
        iconBitmapFlow.value = null
        iconUriFlow.value = null
        mediaUriFlow.value = null
        subtitleFlow.value = null
        titleFlow.value = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntentInternal(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The player is stopped here but only released in onDestroy.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val episode = currentEpisode

        if (episode != null) {
            scope.launch(Dispatchers.IO) {
                val position = withContext(Dispatchers.Main) { player.currentPosition }
                val savedPosition = awaitEpisodeStart(episode, position)
                withContext(Dispatchers.Main) {}
            }
        }

        with(player) {
            stop()
            l()
        }

        // Foreground status is removed before delegating to the base class.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onTaskRemoved(rootIntent)
    }

    private suspend fun awaitCurrentPosition(): Long = coroutineScope {
        suspendCoroutine { continuation ->
            launch(Dispatchers.Main) {
                continuation.resume(player.currentPosition)
            }
        }
    }

    private suspend fun awaitEpisodeStart(episode: PodcastEpisode, position: Long): Long = coroutineScope {
        suspendCancellableCoroutine<Long> { continuation ->
            launch(Dispatchers.IO) {
                continuation.resume(position)
            }
            continuation.invokeOnCancellation { }
        }
    }

    fun playEpisode(unwrapped: PodcastEpisode, playNow: Boolean, startPosition: Long) {
        // An episode url that does not convert leaves the player, currentEpisode and stoppedFlow
        // untouched.
        val uri = unwrapped.url.toUri() ?: return

        with(player) {
            stop()
            l()
        }

        // Cleared so observers that saw a previous stop() treat the new episode as live.
        stoppedFlow.value = false

        // Assigned directly here. setEpisode instead posts its write to the main thread.
        currentEpisode = unwrapped

        val mediaItem = MediaItem.fromUri(uri)
        // A start position counts only inside [0, duration). With a duration of 1800000, both -1
        // and 1800000 are rejected, while 0 and 1799999 are accepted.
        val hasStartPos = startPosition >= 0 && startPosition < unwrapped.duration

        if (hasStartPos) {
            player.h(startPosition)

            // Started is tracked only when an explicit start position was given.
            jpTracking.trackPodcast(unwrapped, AnalyticsTracker.PlaybackAction.Started, startPosition)
        }

        player.U(mediaItem, !hasStartPos)
        player.d()

        lifecycleScope.launch(Dispatchers.Main) {
            mediaUriFlow.value = unwrapped.url.toUri()
        }

        updatePlayback(player, playNow)
    }

    /**
     * A SoftReference can be cleared under memory pressure, so callers must handle get() returning
     * null.
     */
    inner class PodcastBinder : Binder() {
        fun getService() = SoftReference(this@PodcastService)
    }

    companion object {

        private const val NOTIFICATION_ID = 46697
        /**
         * The same id is used both when creating the channel in onCreate and when building the
         * notification manager.
         */
        private const val channelId = "dk.jp.android.features.mediaPlayer.podCast.NOW_PLAYING"
        /**
         * This key must match both putExtra in createIntent and the read in handleIntentInternal.
         */
        private const val PODCAST_EPISODE_KEY = "PODCAST_EPISODE_KEY"

        /**
         * An intent built without an episode still starts or binds the service, but
         * handleIntentInternal then does nothing.
         */
        fun createIntent(context: Context, episode: PodcastEpisode? = null) =
            Intent(context.applicationContext, PodcastService::class.java).apply {
                episode?.let {
                    val id = PODCAST_EPISODE_KEY

                    putExtra(id, it)
                }
            }
    }
}
