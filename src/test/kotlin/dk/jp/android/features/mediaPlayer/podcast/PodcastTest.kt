/*
 * Drives the running app under Robolectric through the drawer's podcast entry, a show's episode
 * list, episode playback and media embedded in articles, and checks what the fragments display.
 * Each test opens a fresh RunningApp and closes it with use. openPodcastMenu and openShow chain
 * the navigation, so tests can start from a show's episodes. shown collects the texts of every
 * attached fragment of one type. The playback test builds PodcastService by hand, gives its
 * controller to the SessionToController shadow and binds it to the app. The mini player, the
 * pause, the saved position and the headset skip then all act on that one service instance.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.support.v4.media.session.MediaControllerCompat
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.RunningApp
import app.onBackground
import dk.jp.android.R
import dk.jp.android.entities.spreaker.episode.Episode
import dk.jp.android.entities.spreaker.episode.Response
import dk.jp.android.entities.spreaker.episode.SpreakerEpisode
import dk.jp.android.entities.spreaker.showEpisodes.Item
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment
import dk.jp.android.features.mediaPlayer.podcast.podcastListsMenu.PodcastListsMenuFragment
import dk.jp.android.features.mediaPlayer.video.VideoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/** Podcast shows and episodes from the stand-in podcast API, playback in PodcastService, and video. */
@RunWith(RobolectricTestRunner::class)
class PodcastTest {
    @Test
    fun podcastMenuListsTheShows(): Unit = RunningApp().use { app ->
        openPodcastMenu(app)
        app.waitFor("the shows") { shown<PodcastListsMenuFragment>(app).containsAll(listOf("Shipping Weekly", "Energy Talks")) }
    }

    @Test
    fun aShowListsItsEpisodes(): Unit = RunningApp().use { app ->
        openShow(app)
        assertTrue(shown<PodcastListFragment>(app).containsAll(listOf("The new emission rules", "Rates, ports and fuel")))
    }

    @Test
    @Config(shadows = [SessionToController::class])
    fun playingAnEpisodeStartsTheServiceAndTheMiniPlayerPausesIt(): Unit = RunningApp().use { app ->
        val service = Robolectric.buildService(PodcastService::class.java).create()
        // The private mediaController is read by reflection so SessionToController forwards the
        // session's metadata to this service's own controller. It must be set before playback
        // begins, because setMetadata drops metadata while controller is null.
        SessionToController.controller = (PodcastService::class.java.getDeclaredField("mediaController")
            .apply { isAccessible = true }.get(service.get()) as MediaControllerCompat).mediaController as MediaController
        // Binding to the PodcastService component now yields this instance's binder, so the app's
        // bind reaches the service the test controls rather than a second one.
        shadowOf(app.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(app.activity, PodcastService::class.java), service.get().binder)
        openShow(app)
        playButton(app, "Rates, ports and fuel").performClick()
        // The app binds the service and starts it with the episode; the test hosts it as the system would.
        var started: Intent? = null
        app.waitFor("the service's start") {
            // Started-service intents are drained until one carries extras, skipping those without
            // extras. The sequence ends when nextStartedService returns null, and the try then
            // fails.
            started = generateSequence { shadowOf(app.activity.application).nextStartedService }.firstOrNull { it.extras != null }
            started != null
        }
        // Delivers the captured intent to the hand-built service with flags 0 and start id 1, as
        // the system would on a start.
        service.withIntent(started).startCommand(0, 1)
        // Robolectric plays faster than real time, so the episode may be buffering again when asked: it has played.
        app.waitFor("the episode playing") { service.get().player.let { it.isPlaying || it.currentPosition > 0 } }
        app.waitFor("the mini player's title") { miniPlayer(app)?.findViewById<TextView>(R.id.title_view)?.text?.toString() == "Rates, ports and fuel" }
        // The button pauses once the playing state has reached the mini player (until then it plays).
        app.waitFor("the pause") {
            miniPlayer(app)!!.findViewById<View>(R.id.play_button).performClick()
            app.idle()
            !service.get().player.playWhenReady
        }
        // The pause keeps the episode's place. The save reads the player's position on the main looper in the same
        // run as the pause, while the player's own thread may still be playing on; Robolectric plays far faster than
        // real time, so the saved place may lie some seconds before the one where the player stopped, never after it.
        repeat(10) { Thread.sleep(50); app.idle() }
        val paused = service.get().player.currentPosition
        val episodes = service.get().getRoomDatabase().podcastDao()
        // The saved row must hold a position from 1 up to paused. A 0 means nothing was saved, and
        // anything larger would be a position taken after the pause.
        app.waitFor("the saved position") { onBackground { episodes.findEpisode(50000001) }?.position?.let { it in 1..paused } == true }
        // One fast-forward press on a headset (key down, then key up) skips once.
        val skipped = paused + app.activity.resources.getInteger(R.integer.podcast_notification_increment_ms)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            Thread.sleep(300) // past the activity's 100 ms throttle, which the pause went through too
            PodcastMediaButtonReceiver().onReceive(app.activity, Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)))
            app.waitFor("the skip") { service.get().player.currentPosition == skipped }
        }
        repeat(10) { Thread.sleep(50); app.idle() }
        // Idling again before the final check catches a skip that lands late.
        assertEquals(skipped, service.get().player.currentPosition)
        service.destroy()
    }

    @Test
    fun offlineAnEpisodeDoesNotStart(): Unit = RunningApp().use { app ->
        openShow(app)
        app.reportNetwork(up = false)
        playButton(app, "Rates, ports and fuel").performClick()
        app.waitFor("the no-internet message") { app.textView("Ingen internetforbindelse") != null }
        // Draining every started-service intent and finding none with extras shows the offline
        // click never started the episode.
        assertTrue(generateSequence { shadowOf(app.activity.application).nextStartedService }.none { it.extras != null })
    }

    @Test
    fun showsThatFailToLoadOfferARetry(): Unit = RunningApp().use { app ->
        System.setProperty("podcast.url", "http://127.0.0.1:1") // the podcast API cannot be reached
        openPodcastMenu(app)
        val retry = app.activity.getString(R.string.retry_button)
        // The count must be exactly 2, so a missing or duplicated retry row fails.
        app.waitFor("the retry rows") { shown<PodcastListsMenuFragment>(app).count { it == retry } == 2 }
        // The URL is restored before the tap, so the retry's requests reach the test server.
        System.setProperty("podcast.url", app.baseUrl)
        app.tap(retry)
        app.waitFor("the show after the retry") { "Shipping Weekly" in shown<PodcastListsMenuFragment>(app) }
    }

    @Test
    fun anArticleShowsItsEmbeddedEpisode(): Unit = RunningApp().use { app ->
        app.waitFor("the front page") { app.textView("Container rates fall for the third week") != null }
        app.activity.openArticle("10004")
        app.waitFor("the article's episode") {
            // RecyclerView only creates views for rows on screen, so every list is scrolled to its
            // last item on each try until the episode's title exists as a view.
            app.lists().forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
            app.textView("Fuel of the future") != null
        }
    }

    @Test
    fun aVideoLinkOpensTheVideoScreen(): Unit = RunningApp().use { app ->
        app.waitFor("the front page") { app.textView("Container rates fall for the third week") != null }
        app.reportNetwork(up = true)
        app.activity.openArticle("10006")
        app.waitFor("the video screen") {
            // Clicks the thumbnail's parent on every try, until a VideoFragment for article
            // 10006's video URL is attached.
            app.views { it.id == R.id.img_thumb }.firstOrNull()?.let { (it.parent as View).performClick() }
            app.activity.supportFragmentManager.fragments.any {
                it is VideoFragment && it.getUrlArgument() == "https://app-bff.aws.publisher.example/video/10006.mp4"
            }
        }
    }

    /**
     * Goes two parents up from the episode title to its row, then takes that row's play button, so
     * this depends on how deeply the row layout nests the title.
     */
    private fun playButton(app: RunningApp, episode: String): View =
        (app.textView(episode)!!.parent.parent as View).findViewById(R.id.btn_play_pause)

    private fun openPodcastMenu(app: RunningApp) {
        app.waitFor("the front page") { app.textView("Container rates fall for the third week") != null }
        (app.views { it is DrawerLayout }.first() as DrawerLayout).openDrawer(GravityCompat.START, false)
        app.waitFor("the drawer's podcasts") { app.textView("Podcasts") != null }
        app.tap("Podcasts")
    }

    private fun openShow(app: RunningApp) {
        openPodcastMenu(app)
        app.waitFor("the show") { "Shipping Weekly" in shown<PodcastListsMenuFragment>(app) }
        // Only the menu fragment's views are searched, so the same title elsewhere on screen is
        // not picked.
        val menu = app.activity.supportFragmentManager.fragments.filterIsInstance<PodcastListsMenuFragment>().first()
        app.views(menu.requireView()) { it is TextView && it.text.toString() == "Shipping Weekly" }.first().let {
            var view: View = it
            // Climbs to the first clickable ancestor, since the click listener may sit on any
            // enclosing row. Without one, the cast fails once parent is the view root.
            while (!view.isClickable) view = view.parent as View
            view.performClick()
        }
        app.waitFor("the episodes") { "Rates, ports and fuel" in shown<PodcastListFragment>(app) }
    }

    @Test
    fun episodeDatesAreReadInTheServersZone() {
        val published = java.time.Instant.parse("2024-05-01T11:00:00Z").toEpochMilli()
        // The text 12:00 must come out as 11:00 UTC, so both episode parsers read the server's
        // time one hour ahead of UTC.
        assertEquals(published, Item(publishedAt = "2024-05-01 12:00:00").date?.time)
        assertEquals(published, SpreakerEpisode(Response(Episode(publishedAt = "2024-05-01 12:00:00"))).date?.time)
    }

    /**
     * A fragment of type F that has no view yet adds nothing, so an empty list means not shown yet
     * rather than an error.
     */
    private inline fun <reified F : Fragment> shown(app: RunningApp): List<String> =
        app.activity.supportFragmentManager.fragments.filterIsInstance<F>().flatMap { f -> f.view?.let { app.texts(it) }.orEmpty() }

    /**
     * Null until a PodcastFragment with a view is attached, which is why the waits reach into it
     * with ?.
     */
    private fun miniPlayer(app: RunningApp): View? =
        app.activity.supportFragmentManager.fragments.filterIsInstance<PodcastFragment>().firstOrNull()?.view
}

/** The system's part that Robolectric leaves out: the media session hands its metadata to the app's controller. */
@Implements(MediaSession::class)
class SessionToController : ShadowMediaSession() {
    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        // Delivers metadata set on the service's session to the controller's callbacks. While
        // controller is null, the metadata is dropped.
        controller?.let { Shadow.extract<ShadowMediaController>(it).executeOnMetadataChanged(metadata) }
    }

    companion object {
        @Volatile
        var controller: MediaController? = null
    }
}
