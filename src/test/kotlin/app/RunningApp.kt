/*
 * A test harness that starts StandInServer and points the app's back-end and podcast URLs at it
 * through system properties. It then takes the real list activity through its full lifecycle.
 * waitFor pumps the main looper until a condition holds, texts and views walk the visible view
 * tree, and tap clicks the nearest clickable ancestor of a text. close undoes all of this, so the
 * next test starts from a fresh process state.
 */
package app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.NetworkConnectivityMonitor
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StandInServer

/**
 * The app as its start runs it, for screen tests: the stand-in server with the app's hosts pointed at it, then
 * the real JpApplication and ArticleListActivity (launched with [intent] if given). Close it after the test.
 */
class RunningApp(intent: Intent? = null) : Closeable {
    /**
     * The properties are set before the activity is built, so the app reads the server's URL when
     * it starts.
     */
    val baseUrl: String = StandInServer.start().also {
        System.setProperty("bff.url", it)
        System.setProperty("podcast.url", it)
        freshProcess()
    }
    val controller: ActivityController<ArticleListActivity> =
        (intent?.let { Robolectric.buildActivity(ArticleListActivity::class.java, it) }
            ?: Robolectric.buildActivity(ArticleListActivity::class.java)).create()
            // A device answers the network callback the activity registers at once; Robolectric's does not.
            .also { reportNetwork(it.get(), up = true) }
            .start().postCreate(null).resume().visible()
    val activity: ArticleListActivity get() = controller.get()
    val root: View get() = activity.window.decorView

    /** Runs the main looper (and lets the app's threads work) until [condition] holds; fails after [seconds]. */
    fun waitFor(what: String, seconds: Long = 30, condition: () -> Boolean) {
        // Example: with seconds = 30 the deadline is 30 000 ms ahead. Each round advances looper
        // time by 100 ms and sleeps 20 ms of real time.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            // The failure message lists the visible texts, so a timeout shows what was on screen.
            assertTrue("waited ${seconds}s for $what; on screen: ${texts()}", System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(20)
        }
        // A last idle lets work set off by the condition's change settle before the caller acts.
        idle()
    }

    /** Tells the app's network callbacks that the network is up or lost, as a device does. */
    fun reportNetwork(up: Boolean) = reportNetwork(activity, up)

    /**
     * Advances the main looper's clock by 100 ms, which runs tasks posted with delays up to that.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The texts on screen, in layout order. */
    fun texts(view: View = root): List<String> = when {
        // Hidden or off-screen views and their children are skipped, so only what a user could see
        // is listed.
        !onScreen(view) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The views on screen that [match]. */
    fun views(view: View = root, match: (View) -> Boolean): List<View> = when {
        !onScreen(view) -> emptyList()
        // A group is matched before its children, so results come in pre-order.
        view is ViewGroup -> listOfNotNull(view.takeIf(match)) + (0 until view.childCount).flatMap { views(view.getChildAt(it), match) }
        else -> listOfNotNull(view.takeIf(match))
    }

    fun textView(text: String): TextView? =
        views { it is TextView && it.text?.toString()?.trim() == text }.firstOrNull() as TextView?

    /** Taps the nearest clickable view holding [text]. */
    fun tap(text: String) {
        var view: View? = textView(text) ?: error("no \"$text\" on screen: ${texts()}")
        // Walks up the parents until it reaches a clickable view; if none is clickable, the
        // non-null assertion below fails.
        while (view != null && !view.isClickable) view = view.parent as? View
        assertTrue("\"$text\" is not clickable", view!!.performClick())
        idle()
    }

    /** The app's lists on screen with rows (the drawer's menu list is material's and does not count). */
    fun lists(): List<RecyclerView> = views {
        // Matching by class-name prefix leaves out every RecyclerView from the material package,
        // not only the drawer's.
        it is RecyclerView && it.childCount > 0 && !it.javaClass.name.startsWith("com.google.android.material")
    }.map { it as RecyclerView }

    override fun close() {
        // Lifecycle teardown errors are ignored, so the server is still stopped and the properties
        // still cleared.
        runCatching { controller.pause().stop().destroy() }
        StandInServer.stop()
        System.clearProperty("bff.url")
        System.clearProperty("podcast.url")
        // Runs freshProcess again, so a database opened during this test is closed before the next
        // one.
        freshProcess()
    }

    private fun onScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    companion object {
        fun reportNetwork(context: Context, up: Boolean) {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            // Every registered callback gets the active network, through onAvailable or onLost.
            val network = manager.activeNetwork!!
            shadowOf(manager).networkCallbacks.forEach { if (up) it.onAvailable(network) else it.onLost(network) }
        }

        /**
         * What a new process starts with: no network reported yet, and no database opened (the app keeps it in a
         * static, and Robolectric closes its connections after each test).
         */
        fun freshProcess() {
            (NetworkConnectivityMonitor::class.java.getDeclaredField("connected").apply { isAccessible = true }
                .get(NetworkConnectivityMonitor) as AtomicBoolean).set(false)
            // Uses reflection to close the private INSTANCE singleton and set it to null, so no
            // closed database stays cached there.
            val field = JPRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as JPRoomDatabase?)?.close()
            field.set(null, null)
        }
    }
}
