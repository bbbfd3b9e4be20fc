package article.html

import android.app.Application
import app.article.blocks.ContentItem
import app.article.blocks.FactBoxBlock
import app.article.blocks.ListBlock
import app.article.blocks.QuoteBlock
import app.article.blocks.TextBlock
import app.article.blocks.WebContentBlock
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.article.FactBoxItem
import dk.jp.android.entities.capi.article.QuoteBoxesItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Feeds HTML bodies to ArticleContentHtmlParser with an article that carries one quote box (id 7)
 * and one fact box (id 8), and checks the list of content blocks it returns. citat and fakta tags
 * are resolved by id against those boxes. Lists, iframes and tables become their own block types,
 * and paragraphs become text blocks. The class runs under a plain Application, so parsing needs no
 * app start-up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArticleContentHtmlParserTest {
    /**
     * These box ids are what the id attributes of citat and fakta in the bodies must match.
     */
    private val article = Article(
        quoteBoxes = listOf(QuoteBoxesItem(id = 7, text = "Said it", source = "Someone")),
        factsBoxes = listOf(FactBoxItem(id = 8, text = "A <b>fact</b>", header = "Facts")),
    )

    /**
     * Uses a fresh parser and a fresh list for each parse, so nothing carries over between tests.
     */
    private fun parse(body: String): List<ContentItem> =
        ArticleContentHtmlParser().parse(body, mutableListOf(), article)

    @Test
    fun bodySplitsIntoBlocksInDocumentOrder() {
        val blocks = parse(
            "<p>First paragraph</p><citat id=\"7\"></citat><p>Between</p>" +
                "<ul><li>one</li><li>two</li></ul><fakta id=\"8\"></fakta>" +
                "<iframe src=\"https://embed.example/video/1\" height=\"300\"></iframe><p>Last</p>"
        )

        assertEquals(
            listOf(TextBlock::class, QuoteBlock::class, TextBlock::class, ListBlock::class,
                FactBoxBlock::class, WebContentBlock::class, TextBlock::class),
            blocks.map { it::class }
        )
        assertTrue((blocks[0] as TextBlock).textContent.contains("First paragraph"))
        assertEquals("Someone", (blocks[1] as QuoteBlock).source)
        assertEquals(2, (blocks[3] as ListBlock).listOfListItems.size)
        // The fact box's inline markup ends up inside a single text block rather than splitting
        // into several blocks.
        assertTrue((blocks[4] as FactBoxBlock).factBody.single().let { it is TextBlock && it.textContent.contains("fact") })
        assertEquals("https://embed.example/video/1", (blocks[5] as WebContentBlock).url)
    }

    @Test
    fun unknownBoxReferencesAndBlankParagraphsAddNothing() {
        // Id 99 matches no box, and the empty and nbsp-only paragraphs are dropped, leaving only
        // the paragraph holding "Text".
        val blocks = parse("<p></p><p>Text <citat id=\"99\"></citat></p><p>&nbsp;</p>")

        assertEquals(listOf(TextBlock::class), blocks.map { it::class })
    }

    @Test
    fun tablesBecomeHtmlWithTheTableStyle() {
        val blocks = parse("<table><tr><td>1</td></tr></table>")

        // A table comes out as HTML for a web view rather than as native blocks; html!! fails if
        // none was set.
        val html = (blocks.single() as WebContentBlock).html!!
        assertTrue(html.contains("border-collapse") && html.contains("<td>1</td>"))
    }
}
