package dk.jp.android.features.mediaPlayer.podcast

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.RunningApp
import dk.jp.android.R
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment
import dk.jp.android.features.mediaPlayer.podcast.podcastListsMenu.PodcastListsMenuFragment
import dk.jp.android.features.mediaPlayer.video.VideoFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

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
    fun playingAnEpisodeStartsTheServiceAndTheMiniPlayerPausesIt(): Unit = RunningApp().use { app ->
        val service = Robolectric.buildService(PodcastService::class.java).create()
        shadowOf(app.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(app.activity, PodcastService::class.java), service.get().binder)
        online(app)
        openShow(app)
        val row = app.textView("Rates, ports and fuel")!!.parent.parent as View
        row.findViewById<View>(R.id.btn_play_pause).performClick()
        // The app binds the service and starts it with the episode; the test hosts it as the system would.
        var started: Intent? = null
        app.waitFor("the service's start") {
            started = generateSequence { shadowOf(app.activity.application).nextStartedService }.firstOrNull { it.extras != null }
            started != null
        }
        service.withIntent(started).startCommand(0, 1)
        runCatching { app.waitFor("the episode playing") { service.get().player.isPlaying } }.onFailure {
            with(service.get()) {
                println("PLAYER state=${player.playbackState} pwr=${player.playWhenReady} err=${player.playerError} items=${player.mediaItemCount} " +
                    "uri=${player.currentMediaItem?.localConfiguration?.uri} ep=$currentEpisode")
            }
            throw it
        }
        app.waitFor("the mini player's title") { miniPlayer(app)?.findViewById<TextView>(R.id.title_view)?.text == "Rates, ports and fuel" }

        app.waitFor("the mini player's pause button") {
            miniPlayer(app)!!.findViewById<View>(R.id.play_button).performClick()
            app.idle()
            !service.get().player.playWhenReady
        }
    }

    @Test
    fun showsThatFailToLoadOfferARetry(): Unit = RunningApp().use { app ->
        System.setProperty("podcast.url", "http://127.0.0.1:1") // the podcast API cannot be reached
        openPodcastMenu(app)
        val retry = app.activity.getString(R.string.retry_button)
        app.waitFor("the retry rows") { shown<PodcastListsMenuFragment>(app).count { it == retry } == 2 }
        System.setProperty("podcast.url", app.baseUrl)
        app.tap(retry)
        app.waitFor("the show after the retry") { "Shipping Weekly" in shown<PodcastListsMenuFragment>(app) }
    }

    @Test
    fun aVideoLinkOpensTheVideoScreen(): Unit = RunningApp().use { app ->
        online(app)
        app.activity.openArticle("10006")
        app.waitFor("the video") { app.views { it.id == R.id.img_thumb }.isNotEmpty() }
        (app.views { it.id == R.id.img_thumb }.first().parent as View).performClick()
        app.waitFor("the video screen") {
            app.activity.supportFragmentManager.fragments.any {
                it is VideoFragment && it.getUrlArgument() == "https://app-bff.aws.publisher.example/video/10006.mp4"
            }
        }
    }

    /** The system reports the default network to the app's callback as a device does when it registers. */
    private fun online(app: RunningApp) {
        val connectivity = app.activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    private fun openPodcastMenu(app: RunningApp) {
        app.waitFor("the front page") { app.textView("Container rates fall for the third week") != null }
        (app.views { it is DrawerLayout }.first() as DrawerLayout).openDrawer(GravityCompat.START, false)
        app.waitFor("the drawer's podcasts") { app.textView("Podcasts") != null }
        app.tap("Podcasts")
    }

    private fun openShow(app: RunningApp) {
        openPodcastMenu(app)
        app.waitFor("the show") { "Shipping Weekly" in shown<PodcastListsMenuFragment>(app) }
        val menu = app.activity.supportFragmentManager.fragments.filterIsInstance<PodcastListsMenuFragment>().first()
        app.views(menu.requireView()) { it is TextView && it.text.toString() == "Shipping Weekly" }.first().let {
            var view: View = it
            while (!view.isClickable) view = view.parent as View
            view.performClick()
        }
        app.waitFor("the episodes") { "Rates, ports and fuel" in shown<PodcastListFragment>(app) }
    }

    private inline fun <reified F : Fragment> shown(app: RunningApp): List<String> =
        app.activity.supportFragmentManager.fragments.filterIsInstance<F>().flatMap { f -> f.view?.let { app.texts(it) }.orEmpty() }

    private fun miniPlayer(app: RunningApp): View? =
        app.activity.supportFragmentManager.fragments.filterIsInstance<PodcastFragment>().firstOrNull()?.view
}
