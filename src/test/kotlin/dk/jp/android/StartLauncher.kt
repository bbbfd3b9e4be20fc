/*
 * Launches the app in Robolectric against StandInServer and captures what it shows. It polls the
 * main looper until a non-material RecyclerView with rows is visible or 30 seconds pass. It then
 * draws the decor view into a bitmap, writes it as a PNG and prints every visible text. The
 * finally block stops the server and clears both properties even if launching or drawing throws.
 */
package dk.jp.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.features.articleList.ArticleListActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StandInServer

/**
 * The start command (README "Start"): the host's part only. Starts the stand-in server, points the
 * app's back-end and podcast hosts at it, launches the real JpApplication and ArticleListActivity, waits until
 * the front page shows, saves target/screen.png and prints the texts on screen.
 * Run with `mvn -B -q test -Dtest=StartLauncher` (surefire leaves *Launcher* out of the suite).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartLauncher {
    @Test
    fun start() {
        // The same base URL is used for both properties, so one server answers both back-end and
        // podcast requests.
        val baseUrl = StandInServer.start()
        System.setProperty("bff.url", baseUrl)
        System.setProperty("podcast.url", baseUrl)
        println("Stand-in server: $baseUrl")
        try {
            // setup takes the activity through creation to resumed and visible, so its window
            // exists before polling starts.
            val activity = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get()
            val decor = activity.window.decorView
            val deadline = System.currentTimeMillis() + WAIT_MILLIS
            // The app loads on its own threads; the main looper runs what they hand back.
            while (!frontPageShows(decor) && System.currentTimeMillis() < deadline) {
                // Advances the main looper's clock by 100 ms so posted and delayed tasks run,
                // while the sleep gives the background threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
            // A last half second lets late posts and animations finish before the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // A timeout does not fail the run; the screenshot and texts are still written to show
            // what did appear.
            if (!frontPageShows(decor)) println("The front page did not show within ${WAIT_MILLIS / 1000} s.")

            // createBitmap throws on a zero width or height, so this step relies on the window
            // having been laid out.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val out = File("target/screen.png").absoluteFile
            out.parentFile?.mkdirs()
            // PNG is lossless, so the quality value 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: $out")
            println("Texts on screen:")
            textsOf(decor).forEach { println("  $it") }
        } finally {
            StandInServer.stop()
            System.clearProperty("bff.url")
            System.clearProperty("podcast.url")
        }
    }

    /** A list of the app's with rows in it, on screen (the drawer's menu list does not count). */
    private fun frontPageShows(view: View): Boolean = when {
        !onScreen(view) -> false
        // RecyclerViews whose class lies under the material library's package are left out by the
        // class-name prefix.
        view is RecyclerView -> view.childCount > 0 && !view.javaClass.name.startsWith("com.google.android.material")
        view is ViewGroup -> (0 until view.childCount).any { frontPageShows(view.getChildAt(it)) }
        else -> false
    }

    private fun textsOf(view: View): List<String> = when {
        !onScreen(view) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A view counts only if it and all its ancestors are visible and some part of it lies within
     * the visible area.
     */
    private fun onScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    private companion object {
        // Upper bound for the polling loop in milliseconds; when it runs out, it is printed in
        // seconds.
        const val WAIT_MILLIS = 30_000L
    }
}
