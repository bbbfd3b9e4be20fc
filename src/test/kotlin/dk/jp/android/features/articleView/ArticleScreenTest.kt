package dk.jp.android.features.articleView

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.RunningApp
import app.article.blocks.TextBlock
import app.article.blocks.VideoBlock
import app.article.holders.TextContentHolder
import app.article.holders.VideoHolder
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.R
import dk.jp.android.features.webContent.JPWebView
import dk.jp.android.features.imageView.ImageViewFragment
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.StandInServer

/** The article screen from the running app: its blocks, the paywall, the image viewer, share; and the service page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp") // tall enough for every block of the article that holds one of each
class ArticleScreenTest {
    /**
     * The article with one block of each kind; share must send this same link as its text.
     */
    private val everyBlock = "https://news.example/harbours/content/article/10007"

    /**
     * Article 10002, used by the version tests and also the target of the in-text link.
     */
    private val port = Uri.parse("https://news.example/shipping/content/article/10002")
    private val portTeaser = "Waiting times at the large hub ports are back to normal levels."
    private val newPortTeaser = "Waiting times are back to normal at every hub port."

    /** Runs [block] with the stand-in server reading a copy of its data. */
    private fun withServerData(block: (File) -> Unit) {
        val data = Files.createTempDirectory("standin").toFile()
        File("stubs/server").copyRecursively(data)
        System.setProperty("standin.data", data.path)
        // The property is cleared and the copy deleted inside finally, so a failed test leaves the
        // next one on the original data.
        try { block(data) } finally { System.clearProperty("standin.data"); data.deleteRecursively() }
    }

    /** The server restarts on its port with article 10002's teaser changed, [newer] or with its old lastModified. */
    private fun RunningApp.serverNowHas(data: File, newer: Boolean) {
        val articles = File(data, "articles.json")
        // Only the teaser changes unless newer is set; in that case lastModified also moves later,
        // and that difference alone separates the two version tests.
        var text = articles.readText().replace(portTeaser, newPortTeaser)
        if (newer) text = text.replace("\"lastModified\": \"2026-12-14T16:20:00.000+0100\"", "\"lastModified\": \"2026-12-15T16:20:00.000+0100\"")
        articles.writeText(text)
        StandInServer.stop()
        // Restarts on the app's own port, so baseUrl stays valid.
        StandInServer.start(Uri.parse(baseUrl).port)
    }

    /**
     * A sentence from the every-block article's text; once it shows, the screen has built its
     * blocks.
     */
    private fun RunningApp.waitForEveryBlock() = waitFor("the article") { textView("The boat is back before sunrise.") != null }

    @Test
    fun tappingAFrontPageHeadlineOpensTheArticleWithItsBlocks() = RunningApp().use { app ->
        app.waitFor("the front page") { app.textView("Harbour pilots: a night on a pilot boat") != null }
        app.tap("Harbour pilots: a night on a pilot boat")
        app.waitForEveryBlock()
        val blocks = listOf(
            "A night on a pilot boat, from first call to sunrise.", // title and teaser
            "The pilot boat at the quay", // top image
            "Night desk", // byline
            "The pilot boat leaves the harbour at two in the morning. Earlier this week the queue was long.", // text with a link
            "You never get used to the ladder.", // quote
            "Pilot facts", // fact box
            "Night shift, the film", // review
            "Ladder on the lee side", // list
            "The ladder seen from the deck", // inline image
            "Video: climbing the ladder", // inline video
            "Rates, ports and fuel", // podcast episode from the podcast server
            "Del", // share bar
            "Port congestion eases in northern Europe", // related articles
        )
        // Removing the shown texts leaves only the blocks that are missing, so a failure names
        // them; an empty list means every kind was rendered.
        assertEquals(emptyList<String>(), blocks - app.texts().toSet())
    }

    @Test
    fun tappingALinkInTheTextOpensThatArticleInTheApp() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        val text = app.textView("The pilot boat leaves the harbour at two in the morning. Earlier this week the queue was long.")!!
        // The text block must hold exactly one URLSpan; single() fails if the link is missing or
        // appears twice.
        val url = (text.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java).single().url }
        // What the text's movement method hands a tapped link to (Robolectric's text layout cannot place the tap).
        val field = text.movementMethod.javaClass.getDeclaredField("onLinkClickListener").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        assertTrue((field.get(text.movementMethod) as (String?) -> Boolean)(url))
        app.waitFor("the linked article") { app.textView("Waiting times at the large hub ports are back to normal levels.") != null }
    }

    @Test
    fun reopeningAnArticleShowsTheServersNewerVersion() = withServerData { data ->
        RunningApp(Intent(Intent.ACTION_VIEW, port)).use { app ->
            app.waitFor("the article") { app.textView(portTeaser) != null }
            app.serverNowHas(data, newer = true)
            // newIntent hands the same link to the running activity, which reopens the article
            // there.
            app.controller.newIntent(Intent(Intent.ACTION_VIEW, port))
            app.waitFor("the newer version") { app.textView(newPortTeaser) != null }
        }
    }

    @Test
    fun reopeningAnArticleKeepsTheStoredCopyWhenTheServersIsNotNewer() = withServerData { data ->
        RunningApp(Intent(Intent.ACTION_VIEW, port)).use { app ->
            app.waitFor("the article") { app.textView(portTeaser) != null }
            // Kept so that the wait below can tell the reopened article's fragment from the first
            // one by identity.
            val first = app.activity.supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_FRAGMENT_TAG")
            app.serverNowHas(data, newer = false)
            app.controller.newIntent(Intent(Intent.ACTION_VIEW, port))
            app.waitFor("the reopened article") {
                app.activity.supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_FRAGMENT_TAG") !== first && app.textView(portTeaser) != null
            }
            Thread.sleep(2000) // the online fetch that follows the stored copy
            app.idle()
            // After the online fetch the old teaser must still show and the new one must not,
            // because the server's copy is not newer.
            assertEquals(listOf(true, false), listOf(app.textView(portTeaser) != null, app.textView(newPortTeaser) != null))
        }
    }

    @Test
    fun aLockedArticleShowsThePaywall() =
        RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/energy/content/article/10003"))).use { app ->
            app.waitFor("the paywall") { app.textView("Log ind for at læse artiklen.") != null }
            // The sign-in action must be clickable, not only shown as text.
            assertTrue(app.texts().toString(), app.textView("Log ind")?.isClickable == true)
        }

    @Test
    fun tappingAnInlineImageOpensItFullScreen() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        app.tap("The ladder seen from the deck")
        // Exactly one ImageViewFragment must exist after the tap, and its dialog has to be
        // showing.
        val viewer = app.activity.supportFragmentManager.fragments.filterIsInstance<ImageViewFragment>().single()
        assertTrue(viewer.dialog!!.isShowing)
    }

    @Test
    fun shareSendsTheArticlesTitleAndLink() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        app.tap("Del")
        // peekNextStartedActivity leaves the intent in place; nextStartedActivity then takes it
        // off the queue.
        app.waitFor("the share") { shadowOf(app.activity).peekNextStartedActivity() != null }
        val share = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Harbour pilots: a night on a pilot boat", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(everyBlock, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aWebBlockNotLoadedAfter25SecondsLoadsAgain() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        // Walks the whole view tree, each view before its children, because the web views sit
        // inside list rows.
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } }.orEmpty())
        // Of the JPWebViews, only the table block has loaded data with a base URL; single fails if
        // none did or more than one did.
        val table = all(app.root).filterIsInstance<JPWebView>().single { shadowOf(it).lastLoadDataWithBaseURL != null }
        // Compared by reference below, so the wait ends when the shadow records a different data
        // object.
        val first = shadowOf(table).lastLoadDataWithBaseURL
        // Robolectric's web view never finishes a page, so the 25-second timeout finds it still loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        // Allows 5 seconds for the reload after the timeout fires.
        app.waitFor("the table's reload", seconds = 5) { shadowOf(table).lastLoadDataWithBaseURL !== first }
    }

    @Test
    fun anArticleTheServerDoesNotHaveShowsAnError() =
        RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/shipping/content/article/19999"))).use { app ->
            app.waitFor("the error") { app.activity.findViewById<View?>(R.id.error_view)?.isShown == true }
            assertTrue(app.texts().toString(), app.textView("Der opstod en fejl") != null && app.textView("Prøv igen") != null)
        }

    /**
     * Collects the view holders of every child attached to each list, which means only rows that
     * are bound and laid out.
     */
    private fun RunningApp.holders() = lists().flatMap { list -> (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) } }

    @Test
    fun aTextHolderReboundToABlankBlockKeepsNoOldText() = RunningApp(Intent(Intent.ACTION_VIEW, port)).use { app ->
        app.waitFor("the article") { app.textView(portTeaser) != null }
        // The first text holder that is shown on screen, so rebinding it changes a visible view.
        val holder = app.holders().filterIsInstance<TextContentHolder>().first { it.itemView.isShown }
        // A block of a single space counts as blank, so the holder has to clear its old text and
        // show nothing.
        holder.bindContent(TextBlock(" "))
        assertEquals("", (holder.itemView.findViewById<android.widget.TextView>(R.id.tv_text)).text.toString())
    }

    @Test
    fun aVideoHolderReboundToAVideoWithoutPicturesHidesTheOldCaption() =
        RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/shipping/content/article/10006"))).use { app ->
            app.waitFor("the video caption") { app.textView("Illustration for: Tanker fleet ages as orders stay low") != null }
            // A VideoBlock around an empty Article has no pictures, so binding it must hide the
            // caption the previous video left behind.
            app.holders().filterIsInstance<VideoHolder>().single().bindContent(VideoBlock(Article()))
            assertNull(app.textView("Illustration for: Tanker fleet ages as orders stay low"))
        }

    @Test
    fun anArticleLeftForALinkedOneLetsGoOfItsViewAndShowsAgainOnBack() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        val first = app.activity.supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_FRAGMENT_TAG")!!
        app.activity.openArticle("10002")
        app.waitFor("the linked article") { app.textView(portTeaser) != null }
        // The first fragment's binding is null once the linked article replaces it, so its view is
        // released while the fragment stays on the back stack.
        assertNull(ArticleViewFragment::class.java.getDeclaredField("binding").apply { isAccessible = true }.get(first))
        app.activity.onBackPressedDispatcher.onBackPressed()
        // Back rebuilds the first article's view, and its blocks show again.
        app.waitForEveryBlock()
    }
}
