package dk.jp.android.features.articleView

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.RunningApp
import dk.jp.android.R
import dk.jp.android.features.imageView.ImageViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The article screen from the running app: its blocks, the paywall, the image viewer, share; and the service page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp") // tall enough for every block of the article that holds one of each
class ArticleScreenTest {
    private val everyBlock = "https://news.example/harbours/content/article/10007"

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
        assertEquals(emptyList<String>(), blocks - app.texts().toSet())
    }

    @Test
    fun tappingALinkInTheTextOpensThatArticleInTheApp() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        val text = app.textView("The pilot boat leaves the harbour at two in the morning. Earlier this week the queue was long.")!!
        val url = (text.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java).single().url }
        // What the text's movement method hands a tapped link to (Robolectric's text layout cannot place the tap).
        val field = text.movementMethod.javaClass.getDeclaredField("onLinkClickListener").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        assertTrue((field.get(text.movementMethod) as (String?) -> Boolean)(url))
        app.waitFor("the linked article") { app.textView("Waiting times at the large hub ports are back to normal levels.") != null }
    }

    @Test
    fun aLockedArticleShowsThePaywall() =
        RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/energy/content/article/10003"))).use { app ->
            app.waitFor("the paywall") { app.textView("Log ind for at læse artiklen.") != null }
            assertTrue(app.texts().toString(), app.textView("Log ind")?.isClickable == true)
        }

    @Test
    fun tappingAnInlineImageOpensItFullScreen() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        app.tap("The ladder seen from the deck")
        val viewer = app.activity.supportFragmentManager.fragments.filterIsInstance<ImageViewFragment>().single()
        assertTrue(viewer.dialog!!.isShowing)
    }

    @Test
    fun shareSendsTheArticlesTitleAndLink() = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse(everyBlock))).use { app ->
        app.waitForEveryBlock()
        app.tap("Del")
        app.waitFor("the share") { shadowOf(app.activity).peekNextStartedActivity() != null }
        val share = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Harbour pilots: a night on a pilot boat", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(everyBlock, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aServicePageFromTheMenuShowsItsHtml() = RunningApp().use { app ->
        app.activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        app.waitFor("the menu item") { app.textView("About the app") != null }
        app.tap("About the app")
        app.waitFor("the service page") { app.texts().any { it.contains("News about shipping and energy, every day.") } }
    }

    @Test
    fun anArticleTheServerDoesNotHaveShowsAnError() =
        RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/shipping/content/article/19999"))).use { app ->
            app.waitFor("the error") { app.activity.findViewById<View?>(R.id.error_view)?.isShown == true }
            assertTrue(app.texts().toString(), app.textView("Der opstod en fejl") != null && app.textView("Prøv igen") != null)
        }
}
