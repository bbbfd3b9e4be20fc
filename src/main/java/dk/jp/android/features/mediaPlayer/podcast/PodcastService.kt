/*
 * Plays podcast audio in an Android service built around one ExoPlayer, a MediaSessionCompat
 * driven by a MediaSessionConnector, and a PlayerNotificationManager whose custom buttons call
 * back into restart, rewind, play, pause, fastForward and stop. An episode arrives in one of two
 * ways: as a parcelable extra on a start or bind Intent, which is handed to ComputePosition, or as
 * a prepare-from-URI request, which downloads episode JSON and prepares the result. playEpisode
 * loads the audio into the player, and MetadataUpdateCoroutine writes the episode's fields both
 * into the session metadata and into a set of MutableStateFlows that serve as fallback display
 * values. Pausing, stopping and removing the task build a PodcastEntity from the player position
 * on the main thread and insert it through the DAO on IO. onCreate must run before any control
 * method, because those methods use the lateinit session and notification manager it assigns.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.app.Notification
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
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import app.analytics.AnalyticsTracker
import app.analytics.JpTracking
import app.analytics.nonBlankOrNull
import androidx.core.net.toUri
import dk.jp.android.R
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dao.PodcastDao
import androidx.core.app.NotificationCompat
import java.lang.ref.SoftReference
import dagger.hilt.android.AndroidEntryPoint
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
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.EventLogger
import playback.PlayerFactory
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.spreaker.episode.SpreakerEpisode
import dk.jp.common.JPLog
import kotlinx.serialization.decodeFromString
import app.network.HttpClientProvider
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import kotlinx.serialization.StringFormat
import app.serialization.defaultJson
import model.PodcastEntity
import app.analytics.parseUriSafely
import app.config.logTag
import kotlinx.coroutines.async
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.os.Bundle
import android.os.ResultReceiver

@AndroidEntryPoint(BasePodcastService::class)
class PodcastService : Hilt_PodcastService() {

    /**
     * Assigned in onCreate; MetadataUpdateCoroutine sets the episode metadata on it, and onDestroy
     * releases it.
     */
    lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * A controller on this service's own session, used by buildMetadata to read back what the
     * session currently holds.
     */
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var mediaControllerCallback: MediaControllerCompat.Callback
    /**
     * The player is attached by PlaybackUpdateCoroutine when playback starts and detached again in
     * stop and onDestroy.
     */
    lateinit var playerNotificationManager: PlayerNotificationManager

    @Inject
    lateinit var jpTracking: JpTracking

    @Inject
    lateinit var jpRoomDatabase: JPRoomDatabase

    /**
     * The episode used for seek tracking, fast-forward clamping and saving state. playEpisode
     * assigns it directly, setEpisode assigns it later on the main thread, and onDestroy clears
     * it.
     */
    var currentEpisode: PodcastEpisode? = null

    /**
     * Lazy, so every onBind call returns the same binder instance for this service.
     */
    val binder by lazy { PodcastBinder() }

    /** The episode resolved from a prepare-from-uri request. */
    var preparedEpisode: PodcastEpisode? = null

    fun getRoomDatabase(): JPRoomDatabase = jpRoomDatabase

    /**
     * Delegates to the companion's suspending fetch, which resumes only when PodcastDaoFetcher
     * hands the DAO back.
     */
    suspend fun awaitPodcastDao(): PodcastDao? = awaitPodcastDao(this)

    /**
     * Kept as one lazy instance so that removeListener in onDestroy removes the exact object that
     * was added when the player was created.
     */
    private val playerListener: Player.Listener by lazy {
        PlayerEventListener(this)
    }

    private val eventLogger: EventLogger? by lazy(NullEventLoggerProvider)

    /**
     * A cancelled notification drops the foreground state and removes the notification. Each
     * posted notification goes to ForegroundHandler.
     */
    val notificationListener by lazy {
        object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            }

            // Posting an ongoing notification puts the service in the foreground.
            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) =
                ForegroundHandler(this@PodcastService).onNotificationPosted(notificationId, notification, ongoing)
        }
    }

    /**
     * The connector routes session prepare requests here; of these, only URI requests are acted
     * on.
     */
    val playbackPreparer: MediaSessionConnector.PlaybackPreparer by lazy {
        UriMediaSessionCallback(this)
    }

    /**
     * Built on first access with a speech audio content type, and the listener is attached once at
     * that point. onDestroy reads this property too, so a player that was never used is created
     * there and then released.
     */
    val player: ExoPlayer by lazy {
        PlayerFactory.create(applicationContext, C.AUDIO_CONTENT_TYPE_SPEECH).also {
            eventLogger
            it.addListener(playerListener)
        }
    }

    /**
     * Holds the last session metadata that passed validateMetadata; the controller callback in
     * onCreate writes it.
     */
    val metadataFlow = MutableStateFlow(initialMetadata())
    /**
     * Holds each non-null playback state reported by the session controller.
     * PlaybackStoppedCoroutine reads its position.
     */
    val playbackStateFlow = MutableStateFlow(initialPlaybackState())
    /**
     * Set to true by stop and reset to false by playEpisode.
     */
    val stoppedFlow = MutableStateFlow(false)

    /**
     * These per-field flows are filled by MetadataUpdateCoroutine and cleared in onDestroy. The
     * notification adapter and the queue navigator use them when session metadata is missing or
     * fails validation.
     */
    val mediaIdFlow = MutableStateFlow<String?>(null)
    val titleFlow = MutableStateFlow<String?>(null)
    val descriptionFlow = MutableStateFlow<String?>(null)
    val subtitleFlow = MutableStateFlow<String?>(null)
    val mediaUriFlow = MutableStateFlow<Uri?>(null)
    val iconUriFlow = MutableStateFlow<Uri?>(null)
    val iconBitmapFlow = MutableStateFlow<Bitmap?>(null)
    val durationTextFlow = MutableStateFlow<String?>(null)

    /**
     * Read-only views of the three main flows, for observers outside the service.
     */
    val metadataFlowField: StateFlow<MediaMetadataCompat> get() = metadataFlow
    val playbackStateFlowField: StateFlow<PlaybackStateCompat> get() = playbackStateFlow
    val stoppedFlowField: StateFlow<Boolean> get() = stoppedFlow

    /**
     * Reads the player directly, so it must be called on the player's thread.
     */
    val currentPlaybackPosition: Long get() = player.currentPosition

    // Ready, with no playback suppression.
    val isPlaying
        get() = player.playbackState == Player.STATE_READY &&
            player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE

    /**
     * Each read builds a new scope with an empty context, so work launched through it is not
     * cancelled along with lifecycleScope. pause and onTaskRemoved rely on this so their saves can
     * outlive the service.
     */
    val scope: CoroutineScope get() = CoroutineScope(EmptyCoroutineContext)

    /**
     * The update runs on the main thread inside lifecycleScope, after the caller returns. playing
     * defaults to true, so a call without it starts playback.
     */
    private fun updatePlayback(player: ExoPlayer, playing: Boolean = true) {
        lifecycleScope.launch(Dispatchers.Main) {
            PlaybackUpdateCoroutine(player, playing, this@PodcastService).invokeSuspend()
        }
    }

    /**
     * Goes through the private seekTo, so moving back to 0 is also tracked as a skip from the
     * current position.
     */
    fun restart() {
        if (player.isCurrentMediaItemSeekable) {
            seekTo(player.currentPosition, 0)
        }
    }

    fun play() {
        updatePlayback(player)
    }

    /**
     * The episode is re-posted and playback is paused first. The save then runs in the detached
     * scope: the position is read on the main thread, and PlaybackStateSaver reads the player
     * again on the main thread before inserting on IO.
     */
    fun pause() {
        setEpisode()

        updatePlayback(player, false)

        val episode = currentEpisode

        if (episode != null) {
            scope.launch(Dispatchers.IO) {
                val position = withContext(Dispatchers.Main) { player.currentPosition }
                val savedPosition = awaitEpisodeStart(episode, position)
                withContext(Dispatchers.Main) {}
                with(PlaybackStateSaver(episode, this@PodcastService)) { save() }
            }
        }
    }

    /**
     * The position is captured before player.stop, which would reset it, and is then passed to the
     * stop tracking. pause saves state and stoppedFlow is raised. After that the player stops, the
     * notification drops the player, and the service leaves the foreground and stops itself.
     */
    fun stop() {
        currentEpisode?.let { episode ->
            val position = player.currentPosition
            lifecycleScope.launch { StopManually(this@PodcastService, episode, position).invoke() }
        }
        pause()
        lifecycleScope.launch(Dispatchers.Default) {
            stoppedFlow.emit(true)
        }
        player.stop()
        playerNotificationManager.setPlayer(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * A null intent, or one without the episode extra, does nothing. Otherwise the episode is
     * handed to ComputePosition on the main thread. When the player is already set to play, the
     * current episode is re-posted first.
     */
    private fun handleIntentInternal(intent: Intent?) {
        if (intent == null) return

        @Suppress("DEPRECATION") val episode: PodcastEpisode? = when {
            // From API 33 the typed overload is used; older releases fall back to the deprecated
            // untyped call.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> intent.getParcelableExtra(
                PODCAST_EPISODE_KEY,
                PodcastEpisode::class.java
            )
            else -> intent.getParcelableExtra(PODCAST_EPISODE_KEY)
        }
        if (episode != null) {
            lifecycleScope.launch(Dispatchers.Main) {
                if (player.playWhenReady) {
                    setEpisode()
                }

                launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        ComputePosition(this@PodcastService, episode).invoke(this)
                    }
                }
            }
        }
    }

    /**
     * The step comes from an integer resource, and a step of zero or less does nothing. With a
     * step of 30 000 ms, a position of 590 000 and a duration of 600 000, the target is min(620
     * 000, 600 000) = 600 000. Without a current episode the target is not clamped.
     */
    fun fastForward() {
        val increment = resources.getInteger(R.integer.podcast_notification_increment_ms)
            .toLong()

        if (player.isCurrentMediaItemSeekable && increment > 0) {
            val current = player.currentPosition
            val ahead = current + increment
            val episode = currentEpisode
            seekTo(current, episode?.let { min(ahead, it.duration) } ?: ahead)
        }
    }

    /**
     * The target is floored at 0: with a step of 30 000 ms at position 10 000, max(-20 000, 0) =
     * 0.
     */
    fun rewind() {
        val increment = resources.getInteger(R.integer.podcast_notification_increment_ms)
            .toLong()

        if (player.isCurrentMediaItemSeekable && increment > 0) {
            val current = player.currentPosition
            seekTo(current, max(current - increment, 0L))
        }
    }

    /**
     * current is the position before the seek. Two tracking events are sent only when an episode
     * is set: SkippedFrom with current, then SkippedTo with the target.
     */
    private fun seekTo(current: Long, position: Long) {
        player.seekTo(position)

        val episode = currentEpisode

        if (episode != null) {
            jpTracking.trackPodcast(
                episode, AnalyticsTracker.PlaybackAction.SkippedFrom, current
            )

            jpTracking.trackPodcast(episode, AnalyticsTracker.PlaybackAction.SkippedTo, position)
        }
    }

    /**
     * The default argument reads currentEpisode at call time. The assignment itself is posted to
     * the main thread, so currentEpisode still holds the old value when this returns.
     */
    fun setEpisode(podcastEpisode: PodcastEpisode? = currentEpisode) {
        scope.launch(Dispatchers.Main) {
            currentEpisode = podcastEpisode
        }
    }

    /**
     * The binding intent may also carry an episode extra; it is handled the same way as in
     * onStartCommand.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)

        handleIntentInternal(intent)

        return binder
    }

    /**
     * The order matters here. The session comes first because the controller needs its token. The
     * channel is created before the notification manager that posts to it. The connector comes
     * last, once the player and preparer can be built.
     */
    override fun onCreate() {
        super.onCreate()

        mediaSession = MediaSessionCompat(applicationContext, PodcastService::class.java.simpleName)
        mediaSession.isActive = true

        // Metadata reaches metadataFlow only if validateMetadata accepts it. Both flow writes run
        // on Dispatchers.Default through lifecycleScope.
        mediaControllerCallback = object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                metadata?.let {
                    validateMetadata(it)?.let { valid ->
                        lifecycleScope.launch(Dispatchers.Default) {
                            metadataFlow.value = valid
                        }
                    }
                }
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                state?.let {
                    lifecycleScope.launch(Dispatchers.Default) {
                        playbackStateFlow.value = it
                    }
                }
            }
        }

        mediaController = MediaControllerCompat(applicationContext, mediaSession)
            .also {
                it.registerCallback(mediaControllerCallback)
            }

        // Low importance, so the now-playing notification makes no sound.
        NotificationUtil.createNotificationChannel(
            applicationContext,
            channelId,
            R.string.podcast_notification_channel,
            R.string.podcast_notification_channel_description,
            NotificationManager.IMPORTANCE_LOW
        )

        // Each getter tries session metadata from buildMetadata first and falls back to the
        // per-field flows. A null content intent means tapping the notification starts nothing.
        val descriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun createCurrentContentIntent(player: Player): PendingIntent? {
                return null
            }

            // Returns a bitmap at once and never uses the callback, so no asynchronous icon load
            // takes place.
            override fun getCurrentLargeIcon(
                player: Player,
                callback: PlayerNotificationManager.BitmapCallback,
            ): Bitmap? {
                return buildMetadata(player).getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                    ?: buildMetadata(player).getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON)
                    ?: iconBitmapFlow.value
            }

            override fun getCurrentContentText(player: Player): String? {
                return buildMetadata(player).getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)?.nonBlankOrNull()
                    ?: descriptionFlow.value
            }

            // The chain ends in an empty string because the library requires a non-null title.
            override fun getCurrentContentTitle(player: Player): String {
                return buildMetadata(player).getString(MediaMetadataCompat.METADATA_KEY_TITLE)?.nonBlankOrNull()
                    ?: buildMetadata(player).getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)?.nonBlankOrNull()
                    ?: titleFlow.value
                    ?: ""
            }
        }

        // The action strings must match the keys built in createCustomActions and the cases
        // handled in onCustomAction.
        // Exactly one of pause and play is listed, chosen from player state.
        val customActionReceiver = object : PlayerNotificationManager.CustomActionReceiver {
            override fun getCustomActions(player: Player): MutableList<String> {
                val actions = ArrayList<String>()
                actions.add("restart")
                actions.add("rewind")
                // Reads the service's player, which is the same instance attached to this
                // notification manager in onCreate.
                if (this@PodcastService.player.playWhenReady) {
                    actions.add("pause")
                } else {
                    actions.add("play")
                }
                actions.add("fastforward")
                actions.add("stop")
                return actions
            }

            override fun createCustomActions(
                context: Context,
                instanceId: Int,
            ): MutableMap<String, NotificationCompat.Action> {
                // Each action becomes an app-local broadcast PendingIntent. All of them share
                // instanceId as the request code but differ by intent action, so they stay
                // distinct. FLAG_CANCEL_CURRENT replaces an earlier intent with the same key, and
                // FLAG_IMMUTABLE is required from API 31.
                val actions = HashMap<String, NotificationCompat.Action>()
                val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE

                fun addAction(action: String, icon: Int) {
                    val intent = Intent(action).setPackage(context.packageName)
                    val broadcast = PendingIntent.getBroadcast(context, instanceId, intent, flags)
                    actions[action] = NotificationCompat.Action(icon, action, broadcast)
                }

                addAction("restart", R.drawable.mediaplayer_icon_previous)
                addAction("rewind", R.drawable.mediaplayer_icon_rewind)
                addAction("pause", R.drawable.mediaplayer_icon_pause)
                addAction("play", R.drawable.mediaplayer_icon_play)
                addAction("fastforward", R.drawable.mediaplayer_icon_fastforward)
                addAction("stop", R.drawable.mediaplayer_icon_stop)
                return actions
            }

            override fun onCustomAction(
                player: Player,
                action: String,
                intent: Intent,
            ) {
                // Action strings outside these six are ignored.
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

        // The built-in next, previous, rewind, fast-forward and play/pause buttons are turned off,
        // so the custom actions supply those controls. The chronometer shows elapsed time, and
        // public visibility shows full content on the lock screen.
        playerNotificationManager = PlayerNotificationManager.Builder(applicationContext, NOTIFICATION_ID, channelId)
            .setMediaDescriptionAdapter(descriptionAdapter)
            .setNotificationListener(notificationListener)
            .setCustomActionReceiver(customActionReceiver)
            .build()
            .also {
                it.setUseStopAction(true)
                it.setUseNextAction(false)
                it.setUsePreviousAction(false)
                it.setUseRewindAction(false)
                it.setUseFastForwardAction(false)
                it.setUsePlayPauseActions(false)
                it.setPlayer(player)
                it.setMediaSessionToken(mediaSession.sessionToken)
                it.setSmallIcon(R.drawable.ic_podcast_notification)
                it.setUseChronometer(true)
                it.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            }

        mediaSessionConnector = MediaSessionConnector(mediaSession)
            .also {
                // getMediaDescription uses the session metadata when it passes validateMetadata.
                // Otherwise it builds the description from the flows, with an empty title and
                // media id when those flows are null.
                val callback = object : TimelineQueueNavigator(it.mediaSession) {
                    override fun getMediaDescription(
                        player: Player,
                        windowIndex: Int,
                    ): MediaDescriptionCompat {
                        return validateMetadata(buildMetadata(player))?.let { metadata ->
                            MediaDescriptionCompat.Builder()
                                .setIconBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
                                .withUri(metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)?.nonBlankOrNull()
                                    ?: metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)?.nonBlankOrNull())
                                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)?.nonBlankOrNull()
                                    ?: metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                                .setDescription(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION))
                                .setMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                                .setMediaUri(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)?.toUri())
                                .setExtras(null)
                                .build()
                        } ?: MediaDescriptionCompat.Builder()
                            .setIconBitmap(iconBitmapFlow.value)
                            .withUri(iconUriFlow.value?.toString())
                            .setTitle(titleFlow.value ?: "")
                            .setDescription(descriptionFlow.value)
                            .setMediaId(mediaIdFlow.value ?: "")
                            .setMediaUri(mediaUriFlow.value)
                            .setExtras(null)
                            .build()
                    }

                    // A null or unparsable value leaves the builder unchanged instead of setting a
                    // null icon URI.
                    fun MediaDescriptionCompat.Builder.withUri(value: String?): MediaDescriptionCompat.Builder =
                        value?.toUri()?.let { uri ->
                            this.setIconUri(uri)
                        } ?: this
                }

                it.setPlayer(player)
                it.setPlaybackPreparer(playbackPreparer)
                it.setQueueNavigator(callback)
                // Metadata comes from the same buildMetadata path that the notification adapter
                // uses.
                it.setMediaMetadataProvider { currentPlayer -> buildMetadata(currentPlayer) }
            }
    }

    // Only metadata carrying art, an icon uri, a title, a description, a media id and a media uri is used.
    private fun validateMetadata(metadata: MediaMetadataCompat): MediaMetadataCompat? {
        val artMissing = !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ART)
        val artUriMissing = !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ART_URI) &&
                !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)

        val titleMissing = !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE) &&
                !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)

        val descriptionMissing = !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)
        val mediaIdMissing = !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        val mediaUriMissing = !metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)

        // Presence is checked with containsKey, not by value, so a key stored with a null or blank
        // value counts as present. Example: metadata with a title, art, both URIs and a media id
        // but no DISPLAY_DESCRIPTION key returns null.
        return if (
            artMissing
            || artUriMissing
            || titleMissing
            || descriptionMissing
            || mediaIdMissing
            || mediaUriMissing
        ) null else metadata
    }

    /**
     * A new library default provider is made on each call, with no extras prefix, reading from the
     * player and from this service's controller.
     */
    private fun buildMetadata(player: Player): MediaMetadataCompat =
        MediaSessionConnector.DefaultMediaMetadataProvider(mediaController, null).getMetadata(player)

    /**
     * Each lateinit is checked before use so teardown works however far onCreate got. The
     * connector drops its providers and player before the session is released, and the
     * notification manager lets go of the player before the player is released. metadataFlow,
     * playbackStateFlow and stoppedFlow keep their last values.
     */
    override fun onDestroy() {
        setEpisode()

        if (::mediaController.isInitialized && ::mediaControllerCallback.isInitialized) {
            mediaController.unregisterCallback(mediaControllerCallback)
        }

        if (::mediaSessionConnector.isInitialized) {
            mediaSessionConnector.setMediaMetadataProvider(null)
            mediaSessionConnector.setPlaybackPreparer(null)
            mediaSessionConnector.setQueueNavigator(null)
            mediaSessionConnector.setPlayer(null)
        }

        if (::mediaSession.isInitialized) {
            mediaSession.release()
        }

        if (::playerNotificationManager.isInitialized) {
            with(playerNotificationManager) {
                invalidate()
                setPlayer(null)
            }
        }

        player.apply {
            removeListener(playerListener)
            eventLogger
            release()
        }

        currentEpisode = null

        descriptionFlow.value = null
        durationTextFlow.value = null
        mediaIdFlow.value = null
        iconBitmapFlow.value = null
        iconUriFlow.value = null
        mediaUriFlow.value = null
        subtitleFlow.value = null
        titleFlow.value = null
        super.onDestroy()
    }

    /**
     * The result is whatever the base service returns; the intent is only inspected for an episode
     * extra.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntentInternal(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Runs when the app's task is removed. The position is captured before the player stops. Stop
     * tracking and the state save run in the detached scope so they do not depend on
     * lifecycleScope. The player is then stopped and emptied, and the service leaves the
     * foreground.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val episode = currentEpisode

        if (episode != null) {
            val position = player.currentPosition
            scope.launch { StopOnClose(this@PodcastService, episode, position).invoke() }
            scope.launch(Dispatchers.IO) {
                val position = withContext(Dispatchers.Main) { player.currentPosition }
                val savedPosition = awaitEpisodeStart(episode, position)
                withContext(Dispatchers.Main) {}
                with(PlaybackStateSaver(episode, this@PodcastService)) { save() }
            }
        }

        with(player) {
            stop()
            clearMediaItems()
        }

        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Suspends until a child coroutine on the main thread reads the player position and resumes
     * the caller with it.
     */
    private suspend fun awaitCurrentPosition(): Long = coroutineScope {
        suspendCoroutine { continuation ->
            launch(Dispatchers.Main) {
                continuation.resume(player.currentPosition)
            }
        }
    }

    /**
     * Resumes with the position passed in after a hop through an IO child coroutine, so the caller
     * gets back the value it supplied.
     */
    private suspend fun awaitEpisodeStart(episode: PodcastEpisode, position: Long): Long = coroutineScope {
        suspendCancellableCoroutine<Long> { continuation ->
            launch(Dispatchers.IO) {
                continuation.resume(position)
            }
            continuation.invokeOnCancellation { }
        }
    }

    /**
     * Any previous item is stopped and cleared, and stoppedFlow is reset. currentEpisode is then
     * set at once, unlike setEpisode. Metadata is pushed on the main thread after prepare, and
     * updatePlayback decides from playNow whether playback starts.
     */
    fun playEpisode(episode: PodcastEpisode, playNow: Boolean, startPosition: Long) {
        val uri = episode.playbackUrl.toUri() ?: return

        with(player) {
            stop()
            clearMediaItems()
        }

        stoppedFlow.value = false

        currentEpisode = episode

        val mediaItem = MediaItem.fromUri(uri)
        // The start position must lie in [0, duration). Example: with a duration of 600 000, a
        // start of 120 000 seeks there, and setMediaItem keeps that position. A start of -1 or 600
        // 000 skips the seek, and setMediaItem resets to the default position.
        val hasStartPos = startPosition >= 0 && startPosition < episode.duration

        if (hasStartPos) {
            player.seekTo(startPosition)

            jpTracking.trackPodcast(episode, AnalyticsTracker.PlaybackAction.Started, startPosition)
        }

        player.setMediaItem(mediaItem, !hasStartPos)
        player.prepare()

        lifecycleScope.launch(Dispatchers.Main) {
            mediaUriFlow.value = episode.playbackUrl.toUri()
            MetadataUpdateCoroutine(episode, this@PodcastService).invokeSuspend(this)
        }

        updatePlayback(player, playNow)
    }

    class PlaybackStateSaver(
        private val episode: PodcastEpisode?,
        private val service: PodcastService
    ) {
        /**
         * An extension on CoroutineScope, so the IO insert is launched as a child of the caller's
         * scope. A null episode saves nothing.
         */
        suspend fun CoroutineScope.save() {
            if (episode == null) {
                return
            }

            // The state is built on the main thread before saving starts. The save runs on IO as a
            // child of this scope, so save returns without waiting for it.
            val playbackState = withContext(Dispatchers.Main) {
                PlaybackStateCoroutine(episode, service).invokeSuspend()
            }

            launch(Dispatchers.IO) {
                SavePlaybackStateCoroutine(service, playbackState).invokeSuspend()
            }
        }
    }

    inner class PodcastBinder : Binder() {
        /**
         * Clients receive a SoftReference, which the garbage collector may clear, so get() can
         * return null on their side.
         */
        fun getService() = SoftReference(this@PodcastService)
    }

    companion object {

        /** The podcast DAO, handed over through a continuation by PodcastDaoFetcher. */
        suspend fun awaitPodcastDao(service: PodcastService): PodcastDao? =
            suspendCoroutine { continuation ->
                service.lifecycleScope.launch(Dispatchers.IO) {
                    PodcastDaoFetcher(service, continuation).invoke()
                }
            }

        /** The saved position of the episode, or defaultPosition when none is stored. */
        suspend fun awaitPlaybackStart(service: PodcastService, episode: PodcastEpisode, defaultPosition: Long): Long =
            suspendCancellableCoroutine { continuation ->
                service.lifecycleScope.launch(Dispatchers.IO) {
                    // ResolveSavedPosition is responsible for resuming the continuation with
                    // either the stored or the default position.
                    ResolveSavedPosition(service, episode, defaultPosition, continuation).invoke()
                }
            }

        /** Starts the episode from its saved position and hands it back as the prepared one. */
        suspend fun awaitEpisodeStart(service: PodcastService, episode: PodcastEpisode): PodcastEpisode {
            // ComputePosition runs with the service's lifecycleScope, and the same episode object
            // is returned unchanged.
            ComputePosition(service, episode).invoke(service.lifecycleScope)
            return episode
        }

        private const val NOTIFICATION_ID = 46697
        private const val channelId = "dk.jp.android.features.mediaPlayer.podCast.NOW_PLAYING"
        /**
         * createIntent writes the extra under this key and handleIntentInternal reads it back
         * under the same key.
         */
        private const val PODCAST_EPISODE_KEY = "PODCAST_EPISODE_KEY"

        /**
         * Uses the application context. Without an episode no extra is written, so
         * handleIntentInternal ignores the intent.
         */
        fun createIntent(context: Context, episode: PodcastEpisode? = null) =
            Intent(context.applicationContext, PodcastService::class.java).apply {
                episode?.let {
                    putExtra(PODCAST_EPISODE_KEY, it)
                }
            }
    }
}

/**
 * Fetches one episode from url and decodes it from JSON. execute blocks the thread, so callers run
 * it on IO. Any failure is logged with the URL as a custom key and produces null.
 */
internal class EpisodeDownloadCoroutine(
    private val url: HttpUrl
) {

    suspend fun invokeSuspend () : SpreakerEpisode? {

        val format = defaultJson
        val crashlytics = Firebase.crashlytics
        var response: Response? = null

        return try {

            val request: Request =
                Request
                    .Builder()
                    .url(url)
                    .build()

            response = HttpClientProvider.client().newCall(request)
                    .execute()

            // Reading the body as a string consumes it; the finally block then closes both the
            // body and the response, quietly.
            val str = response.body?.string()

            // Only string based formats can decode the response body
            if (format !is StringFormat) {
                // This exception is caught below and turns into a logged null result.
                throw IllegalArgumentException().fillInStackTrace()
            }

            var episode: SpreakerEpisode? = null
            // A null or blank body gives null without logging anything. A body that fails to
            // decode is logged here and also gives null.
            if (!str.isNullOrBlank()) {
                try {
                    episode = format.decodeFromString<SpreakerEpisode>(str)
                } catch (exception: Exception) {
                    crashlytics
                            .setCustomKey("url", url.toString())
                    JPLog.logException(
                        crashlytics,
                        "downloadClassAsync()",
                        exception,
                        ""
                    )
                }
            }
            episode
        } catch (exception : Exception) {
            crashlytics
                    .setCustomKey("url", url.toString())
            JPLog.logException(
                crashlytics,
                "downloadClassAsync",
                exception.fillInStackTrace(),
                ""
            )
            null

        } finally {
            response?.body?.closeQuietly()
            response?.closeQuietly()
        }
    }

}

/**
 * Turns the episode and the live player position into a stored row. It reads the player, so it
 * must run on the main thread; PlaybackStateSaver calls it inside withContext(Main).
 */
internal class PlaybackStateCoroutine(
    private val episode: PodcastEpisode,
    val service: PodcastService
) {

    suspend fun invokeSuspend()
                : PodcastEntity {

        // A finished episode is saved to start from the beginning
        val position =
            if (episode.duration
                <= service.player.currentPosition)
                0L
            else
                service.player.currentPosition

        // The date and the bitmap are not part of the stored row. Example: with a duration of 600
        // 000 and a position of 600 000 the saved position is 0, while a position of 250 000 is
        // saved as is.
        return PodcastEntity(
            episode.episodeId,
            episode.title,
            episode.description,
            episode.showId,
            episode.playbackUrl,
            episode.imageUrl,
            episode.duration,
            position
        )
    }

}

/**
 * Starts the episode through the companion helper and records it as preparedEpisode once that
 * returns.
 */
internal class EpisodeSetCoroutine(
    private val service : PodcastService,
    private val episode : PodcastEpisode
) {
    suspend fun invokeSuspend() {

        service.preparedEpisode =
                PodcastService.awaitEpisodeStart(
                    service,
                    episode
                )
    }

}

internal class MetadataUpdateCoroutine(
    private val episode : PodcastEpisode,
    private val service : PodcastService
) {
    /**
     * Each field goes both into its service flow and into the builder, so the fallback values
     * match the session metadata. The show id, as a string, is stored as the album, and the image
     * URL fills both the art URI and the display icon URI.
     */
    suspend fun invokeSuspend(coroutineScope: CoroutineScope) {

        val metadata = MediaMetadataCompat.Builder()

        val title = episode.title
        service.titleFlow.value = title
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                           episode.title)

        val description = episode.description
        service.descriptionFlow.value = description
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
                           description)

        val id = episode.episodeId.toString()
        service.mediaIdFlow.value = id
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                           id)

        val mediaUri = episode.playbackUrl
        service.mediaUriFlow.value = mediaUri.parseUriSafely()
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                           mediaUri)

        val subtitle = episode.showId.toString()
        service.subtitleFlow.value = subtitle
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                           subtitle)

        val iconUri = episode.imageUrl
        service.iconUriFlow.value = iconUri.parseUriSafely()
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI,
                           iconUri)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                           episode.imageUrl)

        val iconBitmap = episode.image
        // The bitmap may be null; it is still put under the art key.
        service.iconBitmapFlow.value = iconBitmap
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                           iconBitmap)
        val duration = episode.duration
        // The duration text is the raw millisecond count, not the output of formatDuration.
        service.durationTextFlow.value = duration.toString()
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                         duration
        )
        val checkedMetadata = metadata.build()
        // The finished metadata is set on the session from a Dispatchers.Default child of the
        // caller's scope, after this function has returned.
        coroutineScope.launch(Dispatchers.Default) {
            service.mediaSession.setMetadata(checkedMetadata)
        }
    }

}

class PlaybackStoppedCoroutine(
    private val service: PodcastService,
    private val episode: PodcastEpisode
) {

    /**
     * The position comes from the last session playback state in playbackStateFlow, not from the
     * player.
     */
    suspend fun invokeSuspend() {

        service
            .jpTracking
            .trackPodcast(
                episode,
                AnalyticsTracker.PlaybackAction.StoppedDone,
                service.playbackStateFlow.value.position
            )

    }

}

/**
 * Only STATE_ENDED is handled: the StoppedDone event is tracked on the main thread for the episode
 * that was current, and nothing is tracked when currentEpisode is null.
 */
internal class PlayerEventListener(
    private val service : PodcastService
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {

        when (state) {
            // Playback of the current episode has ended
            Player.STATE_ENDED -> {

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

        super.onPlaybackStateChanged(state)
    }

}

internal class PlaybackUpdateCoroutine(
    private val player           : ExoPlayer,
    private val playWhenReady    : Boolean,
    private val service          : PodcastService
) {
    /**
     * A player holding an error is prepared again before playWhenReady changes. The notification
     * gets the player only when playback is being started, and playWhenReady is set last.
     */
    suspend fun invokeSuspend() {

        if (player.playerError != null) {
            player.prepare()
        }

        if (playWhenReady) {
            service.playerNotificationManager.setPlayer(service.player)
        }

        player.playWhenReady = playWhenReady
    }
}

internal class SavePlaybackStateCoroutine(
    private val service: PodcastService,
    private val entity: PodcastEntity
) {

    /**
     * A failure from the DAO fetch or the insert is logged as an info message and not rethrown.
     */
    suspend fun invokeSuspend() {

        try {

            // When awaitPodcastDao returns null, nothing is inserted.
            service
                .awaitPodcastDao()
                    ?.insert(entity)

        } catch (exception: Exception) {
            JPLog.logInfoMessage(
                service.logTag(),
                "",
                exception
            )
        }

    }

}

internal class SpreakerUriResolveCoroutine(
    private val uri: Uri,
    private val service: PodcastService
) {

    /**
     * A URI that does not parse as an HTTP(S) URL does nothing. The download runs in a detached IO
     * scope and is awaited. A successful result is turned into a PodcastEpisode and set on the
     * main thread as a child of coroutineScope.
     */
    suspend fun invokeSuspend(coroutineScope: CoroutineScope) {

        uri.toString().toHttpUrlOrNull()?.let { httpUrl ->

            val episode = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
                EpisodeDownloadCoroutine(httpUrl)
                    .invokeSuspend()
            }.await()

            if (episode != null) {

                episode.createPodcastEpisode(service)
                    .let { podcastEpisode ->
                        coroutineScope.launch(Dispatchers.Main) {
                            EpisodeSetCoroutine(
                                service,
                                podcastEpisode
                            ).invokeSuspend()
                        }
                    }
            }
        }
    }

}

/**
 * The connector's preparer. It acts only on prepare-from-URI with the fixed episode-API prefix and
 * resolves that URI on IO. playWhenReady is not consulted, and every other prepare call does
 * nothing.
 */
internal class UriMediaSessionCallback(
    private val service : PodcastService
) : MediaSessionConnector.PlaybackPreparer {

    override fun onPrepare(playWhenReady: Boolean) {
    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?
    ) {
        val uriString = uri.toString()

        if ((uriString.startsWith("https://api.spreaker.com/v2/episodes/"))) {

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
     * Returning false tells the connector the command was not handled.
     */
    override fun onCommand(player: Player, command: String,
                      extras: Bundle?, cb: ResultReceiver?
    ) : Boolean = false

    override fun onPrepareFromSearch(query: String,
                         playWhenReady: Boolean, extras: Bundle?
    ) { /* Unapplicable */
    }

    override fun onPrepareFromMediaId(mediaId: String,
                         playWhenReady: Boolean,
                         extras: Bundle?) {
    }

    // Only preparing and playing from a URI is supported
    override fun getSupportedPrepareActions() : Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI

}
