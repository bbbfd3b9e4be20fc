/*
 * Turns an article's HTML body into an ordered list of ContentItem blocks for display. parse seeds
 * articleContentList with the caller's header items and cleans the HTML with Jsoup through
 * parseDocument. parseElements then walks the top-level elements. Plain markup builds up in a
 * pending HTML string that each helper takes and returns. Each block tag first flushes that
 * pending text as a TextBlock and then appends its own block, so the list keeps document order.
 * articleContentList is the state all helpers share, so parse must run before any of them;
 * toSpanned and fixIframeSize work on their own.
 */
package article.html

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.articles2.ArticleMapper
import app.article.blocks.ContentItem
import app.article.blocks.EmbedBlock
import app.article.blocks.FactBoxBlock
import app.article.blocks.ImageBlock
import app.article.blocks.InlineVideoBlock
import app.article.blocks.ListBlock
import app.article.blocks.PodcastEpisodeBlock
import app.article.blocks.QuoteBlock
import app.article.blocks.ReviewBlock
import app.article.blocks.SpreakerEpisodesBlock
import app.article.blocks.TextBlock
import app.article.blocks.WebContentBlock
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.spreaker.episode.SpreakerEpisode
import dk.jp.android.entities.spreaker.show.SpreakerShow
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import dk.jp.android.features.webContent.JPWebView
import dk.jp.common.JPLog
import app.serialization.SerializationImpl
import image.glide.HtmlImageGetter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.decodeFromString
import app.network.HttpClientProvider
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.select.Elements
import dk.jp.android.R
import utils.DataFormatProvider
import app.analytics.nonBlankOrNull
import app.analytics.trimSpanned
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext

/**
 * One instance fills one result list; fact and review boxes parse their nested HTML with a fresh
 * instance, so those blocks land in a separate list handed to the box.
 */
@Suppress("MemberVisibilityCanBePrivate")
class ArticleContentHtmlParser {

    /**
     * lateinit and assigned only by parse, so any helper that appends to it before parse has run
     * throws UninitializedPropertyAccessException. It is the caller's own header list, appended to
     * in place and also returned.
     */
    lateinit var articleContentList: MutableList<ContentItem>
    // tags that are turned into their own content blocks
    val blockTagList: String = "citat,fakta,table,anmeld,ul,ol,img,blockquote,iframe,toolbox,inlinevideo"

    /**
     * Worked example: "<p></p><p>Hi</p><img src=x>" drops the leading empty paragraph. The "p"
     * goes through parseNode into pending text. The img flushes "<p>Hi</p>" as a TextBlock and
     * then adds an ImageBlock. Nothing is left over, so no final TextBlock is added.
     */
    fun parse(articleBody: String, articleHeader: MutableList<ContentItem>, article: Article?): MutableList<ContentItem> {
        articleContentList = articleHeader

        // With "*:root" each body child is matched only against itself, so this is the list of
        // top-level elements, or null when there are none.
        val elements = parseDocument(articleBody, "*:root")

        // strip empty paragraphs around the first and the last element
        val firstElement = elements?.firstOrNull()
        // A removed paragraph is detached and emptied but stays in the elements list, so parseNode
        // later sees it as empty and adds nothing for it.
        if (firstElement != null) {
            removeEmptyParagraphs(firstElement, true)
        }

        // With a single element, first and last are the same node, trimmed from both sides.
        val lastElement = elements?.lastOrNull()
        if (lastElement != null) {
            removeEmptyParagraphs(lastElement, false)
        }

        // Returns whatever pending text is left after the last block tag.
        val html = this.parseElements(elements, "", article)

        // This check is on the raw string, unlike flushPendingText, which checks the rendered
        // text, so leftover markup such as "<p><br></p>" still becomes a TextBlock here.
        if (html.isNotBlank()) {
            articleContentList.add(TextBlock(html))
        }

        return articleContentList
    }

    /**
     * Parses html and returns the body's children matched by selector, after removing image
     * captions, cleaning divs and unwrapping spans as the flags ask. Optionally only the first
     * iframe is kept, and block tags are split out of their parents. Any exception is swallowed
     * and gives null, as does an empty result, so callers must treat null as "no elements".
     */
    @Suppress("SameParameterValue")
    fun parseDocument(html:String, selector: String, cleanDivs:Boolean=true, cleanSpans:Boolean=true, isDesktop:Boolean=true, firstIframeOnly: Boolean=false) : Elements? {

        var resultElements: Elements? = null
        try {

            val document = Jsoup.parse(html)

            //remove image captions
            document.select("*.inline-image-caption").remove()

            // Desktop callers always drop textless divs. Other callers drop them only when the
            // HTML has no script, so empty placeholder divs that a script may fill stay in place.
            val dropTextlessDivs = isDesktop || document.select("script").isEmpty()
            this.cleanDocument(document, cleanDivs, dropTextlessDivs)

            if(cleanSpans) this.removeSpans(document)

            // drop all iframes except the first one
            if(firstIframeOnly) {
                // The first iframe raises the counter to 1 and is kept, and every later one is
                // removed; with three iframes only the first survives.
                var iFrameCounter = 0;
                val iframes = document.select("iframe")
                for(iframe in iframes) {
                    if(iFrameCounter > 0) iframe.remove()
                    else iFrameCounter++
                }
            }
            // Runs after cleaning so that it sees the final div and span structure.
            this.splitByMarker(document, this)
            // These settings shape every later outerHtml call on these elements, including the
            // pending text built in parseNode.
            document.outputSettings().prettyPrint(true).syntax(Document.OutputSettings.Syntax.html)

            val elements = document.body().children().select(selector)
            if (elements.isNotEmpty()) {
                resultElements = elements
            }
        } catch (exception: Exception) {
        }
        return resultElements
    }

    /**
     * Wraps an HTML fragment into a WebContentBlock. Hidden elements and link styles are dropped,
     * a min-width rule for instagram-media and the optional style are added to the head, and the
     * full document HTML goes through fixIframeSize. Blank input, a body holding only scripts, or
     * a parse failure adds nothing.
     */
    fun addHtmlItem(items: MutableList<ContentItem>, html: String, style: String? = null, openInBrowser: Boolean = false) {

        var cleanedHtml: String? = null
        try {
            val found = html.trim().nonBlankOrNull()
            if (found != null) {
                val document = Jsoup.parse(found)
                document.select("*[style*=display:none]").remove()
                document.select("a").removeAttr("style")

                // select on the children also searches their descendants, so the count is zero
                // only when the body is empty or holds nothing but script elements.
                if (document.body().children().select(":not(script)").size == 0) {
                    return
                } else {
                    document.head().append("<style>.instagram-media { min-width: 180px !important; }</style>")
                }
                style?.let {
                    document.head().append(it)
                }
                document.outputSettings().prettyPrint(true).syntax(Document.OutputSettings.Syntax.html)
                cleanedHtml = document.outerHtml()
            }
        } catch (exception: Exception) {
            cleanedHtml = null
        }

        // Only the first iframe in the whole document is resized.
        if(cleanedHtml!=null) {

            val fixedHtml = Companion.fixIframeSize(html = cleanedHtml)

            // Only tables pass openInBrowser as true.
            items.add(WebContentBlock(html = fixedHtml, openInBrowser = openInBrowser))
        }
    }

    companion object {

        /**
         * Widens the first iframe to 100% and sets its height to heightOverride, or else to its
         * numeric height times 1.25. height="200" gives 250.0, written as "250.0"; an override of
         * 300 gives "300". A missing or non-numeric height such as "50%" leaves the height
         * attribute as it was. Any exception is logged to Crashlytics and the input html is
         * returned unchanged.
         */
        fun fixIframeSize(html: String, heightOverride: Int? = null): String {
            var htmlHotfixed: String?
            try {
                htmlHotfixed = Jsoup.parse(html).select("*:root")
                    .let {
                        val iframes = it.select("iframe")
                        val iframe = iframes.firstOrNull()
                        if (iframe != null) {
                            // stretch the iframe to the full width
                            iframe.attr("width", "100%")

                            val previousHeight = iframe.attr("height").toIntOrNull()
                            val height = heightOverride ?: previousHeight?.let { actual ->
                                (actual * 1.25)
                            }
                            height?.let {
                                iframe.attr("height", height.toString())
                            }
                        }

                        it.outerHtml()
                    }
            } catch (exception: Exception) {
                JPLog.logException(
                    Firebase.crashlytics,
                    JPWebView.TAG,
                    exception,
                    ""
                )

                htmlHotfixed = null
            }
            return htmlHotfixed ?: html
        }
    }

    /**
     * Re-parses a copy of the element so that removing scripts leaves the live tree untouched.
     * Returns the copy's serialized body children, or "" if parsing fails.
     */
    fun extractHtml(element: Element): String
    {
        var html: String? = null
        try {
            val document = Jsoup.parse(element.outerHtml())
            document.outputSettings().prettyPrint(true).syntax(Document.OutputSettings.Syntax.html)
            document.select("script").remove()

            html = document.body().children().select("*:root").outerHtml()
        } catch (exception: Exception) {
            html = ""
        }
        return html ?: ""
    }

    /**
     * Renders HTML in legacy mode, loading images only while the TextView is still alive. Bullets
     * are then recoloured with colorPrimary, and subscript and superscript text is shrunk. Each
     * step returns a new SpannableString, and the result is trimmed by trimSpanned.
     */
    fun toSpanned(text:String, textViewReference: WeakReference<TextView>): Spanned {
        var htmlSpanned: Spanned = HtmlCompat.fromHtml(text,
                HtmlCompat.FROM_HTML_MODE_LEGACY,
                textViewReference.get()?.let { HtmlImageGetter(it) },
                null)
        // colour the bullets of unordered lists
        htmlSpanned = htmlSpanned.replaceSpans(BulletSpan::class.java, BulletSpanFactory(ContextCompat.getColor(JpApplication.appContext, R.color.colorPrimary)))
        // shrink subscript and superscript text
        htmlSpanned = htmlSpanned.resizeSpans(SubscriptSpan::class.java)
        // E.g. the "2" in "x<sup>2</sup>" keeps its SuperscriptSpan and is drawn at 65% size.
        htmlSpanned = htmlSpanned.resizeSpans(SuperscriptSpan::class.java)

        return htmlSpanned.trimSpanned()
    }

    /**
     * Adds a RelativeSizeSpan of 0.65 over the range of every span of the given type and leaves
     * the original spans in place. Spans with no start or end are skipped.
     */
    private fun <T> Spanned.resizeSpans(type: Class<T>): Spannable {
        val string = SpannableString.valueOf(this)
        val spans = string.getSpans(0, string.length, type)
        for (span in spans) {
            val spanStart = string.getSpanStart(span)
            val spanEnd = string.getSpanEnd(span)
            val sizeSpan = RelativeSizeSpan(0.65f)
            if (spanStart != -1 && spanEnd != -1) {
                string.setSpan(sizeSpan, spanStart, spanEnd, 0)
            }
        }
        return string
    }

    /**
     * Removes each span of the given type and puts a new one from the factory on the same range.
     * The factory is called once per span, so no span object is shared between ranges.
     */
    private fun <T> Spanned.replaceSpans(type: Class<T>, factory: SpanFactory): Spannable {
        val string = SpannableString.valueOf(this)
        val spans = string.getSpans(0, string.length, type)
        for (span in spans) {
            val spanStart = string.getSpanStart(span)
            val spanEnd = string.getSpanEnd(span)
            val newSpan = factory.create()
            string.removeSpan(span)
            if (spanStart != -1 && spanEnd != -1) {
                string.setSpan(newSpan, spanStart, spanEnd, 0)
            }
        }
        return string
    }

    /**
     * Dispatches each element by tag name and threads the pending HTML through the helpers: each
     * takes the current pending text and returns the new one. Block helpers flush it to a
     * TextBlock before adding their block. Script and style elements pass pending text through
     * unchanged. For null or empty elements the result is "" and prevText is not returned.
     */
    fun parseElements(elements: Elements?, prevText: String = "", article: Article?): String {

        val parser = this
        var pendingText = prevText
        if (elements == null || elements.isEmpty()) {
            return ""
        } else {
            for (element in elements) {
                pendingText = when (element.tagName()) {
                    "script" -> {
                        pendingText
                    }
                    "style" -> {
                        pendingText
                    }
                    "citat" -> {
                        parseQuoteBox(element, article, parser, pendingText)
                    }
                    "fakta" -> {
                        parseFactBox(element, article, parser, pendingText)
                    }
                    "img" -> {
                        parseImage(element, parser, article, pendingText)
                    }
                    "iframe" -> {
                        parseIframe(element, parser, pendingText)
                    }
                    "anmeld" -> {
                        parseReviewBox(element, article, parser, pendingText)
                    }
                    "table" -> {
                        parseTable(element, parser, pendingText)
                    }
                    "ul" -> {
                        parseUnorderedList(element, parser, pendingText)
                    }
                    "ol" -> {
                        parseOrderedList(element, parser, pendingText)
                    }
                    "toolbox" -> {
                        parseToolBox(element, article, parser, pendingText)
                    }
                    "blockquote" -> {
                        parseScriptEmbed(element, parser, pendingText)
                    }
                    "inlinevideo" -> {
                        parseVideoBlock(element, parser, pendingText)
                    }
                    else -> {
                        parseNode(element, parser, article, pendingText)
                    }
                }
            }

            return pendingText
        }
    }

    /**
     * Three passes over divs. First, divs with blank text, no attributes, blank inner HTML and no
     * child elements are removed. Second, if asked, any div without non-blank text is removed
     * together with everything inside it, e.g. a div holding only an img. Third, if asked, every
     * attribute is stripped from the remaining divs.
     */
    private fun cleanDocument(document: Document, cleanDivs: Boolean, dropTextlessDivs: Boolean) {
        //remove all empty divs
        var divs = document.select("div")
        val emptyDivs = ArrayList<Element>()
        for (div in divs) {
            // Removals are collected first and done after the loop, so the selected list is not
            // changed while it is being walked.
            if (div.text()?.isNotBlank() == true) continue
            else if (!div.attributes().isEmpty) continue
            else {
                val text = div.html()
                if (text?.isNotBlank() == true) continue
                else if (div.children()?.isNotEmpty() == true) continue
            }
            emptyDivs.add(div)
            continue
        }
        for (emptyDiv in emptyDivs) emptyDiv.remove()

        if (dropTextlessDivs) {
            //drop all divs without text
            divs = document.select("div")
            val divsToRemove = ArrayList<Element>()
            for (div in divs) {
                if (div.hasText()) {
                    val text = div.text()
                    if (text?.isNotBlank() == true) continue
                }
                divsToRemove.add(div)
            }
            for (divToRemove in divsToRemove) divToRemove.remove()
        }

        if (cleanDivs) {
            divs = document.select("div")
            for (div in divs) {
                val divAttributes = div.attributes()
                divAttributes.removeAll {
                    true
                }
            }
            document.select("div").removeClass("a")
        }
    }

    /**
     * Takes the first block tag in document order and, unless its parent is body, rebuilds the
     * parent's inner HTML from the pieces between the marker's serialized HTML. The marker goes
     * back after the first piece and after every middle piece, and the wrapper's own open and
     * close tags are trimmed from each piece's ends. E.g. a wrapper holding "a<img src=\"x\">b"
     * splits into "a" and "b" and is rebuilt as a, img, b. Markers whose parent is body are
     * already top level and are left as they are.
     */
    private fun splitByMarker(document: Element, parser: ArticleContentHtmlParser) {
        val marker = document.select(parser.blockTagList).firstOrNull()
        if (marker != null) {
            val wrapper = marker.parent()
            if (wrapper != null) {
                val wrapperClone = wrapper.clone()
                val wrapperTag = wrapperClone.tagName()
                val wrapperTagAttrs = wrapper.attributes()
                val tagAttrsString = if (wrapperTagAttrs.isEmpty) "" else " $wrapperTagAttrs"
                val openTag = "<$wrapperTag$tagAttrsString>"
                val closeTag = "</$wrapperTag>"

                val markerHtml = marker.outerHtml()
                if (wrapperTag != "body") {
                    val tags = wrapperClone.html().split(markerHtml)
                    var counter = 0
                    val lastIndex = tags.size - 1

                    for (tag in tags) {
                        val repTag = tag.removePrefix(openTag).removeSuffix(closeTag)
                        if (counter == 0) {
                            wrapper.html(repTag)
                            wrapper.append(markerHtml)
                        } else if (counter == lastIndex) {
                            wrapper.append(repTag)
                        } else {
                            wrapper.append(repTag)
                            wrapper.append(markerHtml)
                        }

                        counter++
                    }

                    // Again only while the split still changes the wrapper, or it would never end.
                    if (wrapper.outerHtml() != wrapperClone.outerHtml()) parser.splitByMarker(document, parser)
                }
            }
        }
    }

    /**
     * unwrap keeps the spans' children and text in place and drops only the span tags.
     */
    private fun removeSpans(document: Document) {
        document.select("span").unwrap()
    }

    /**
     * Walks inward from one edge: next siblings from the start (first = true), previous siblings
     * from the end. It removes p elements whose descendants are only br or p and whose whole text
     * is blank, and stops at the first element that does not qualify. "<p><br></p><p>
     * </p><p>Text</p>" loses the first two paragraphs. It always returns null; callers use only
     * the side effect.
     */
    private fun removeEmptyParagraphs(element: Element?, first: Boolean): Element? {
        if (element != null) {
            if (element.tagName() == "p") {
                val children = element.children()
                val nonBreakChildren = children.select(":not(br,p)")
                if(nonBreakChildren == null || nonBreakChildren.isEmpty()) {
                    if(element.wholeText().isNullOrBlank()) {
                        val next = if(first) element.nextElementSibling() else element.previousElementSibling()
                        element.empty()
                        if(element.hasParent()) {
                            element.remove()
                            if (next != null) {
                                return removeEmptyParagraphs(next, first)
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * True for a p with no child elements and blank or missing text, e.g. "<p>  </p>".
     * "<p><br></p>" has a child, so it fails this first check.
     */
    private fun isEmptyParagraph(element: Element): Boolean {
        if (element.tagName() == "p" && element.children().isEmpty()) {
            if (!element.hasText()) {
                return true
            }
            if (element.wholeText().isNullOrBlank()) {
                return true
            }
        }
        // Also true for any element serialised exactly as "<p>&nbsp;</p>", whatever the checks
        // above found.
        return element.outerHtml() == "<p>&nbsp;</p>"
    }

    /**
     * Deleting "</a><a>" joins adjacent links that have no attributes: "<a>x</a><a>y</a>" becomes
     * "<a>xy</a>". The TextBlock stores this merged HTML, not the rendered text. It always returns
     * "", which callers take as the new, empty pending text.
     */
    private fun flushPendingText(pendingText: String, parser: ArticleContentHtmlParser): String {
        val mergedText = pendingText.replace("</a><a>", "")
        val strippedHtml = HtmlCompat.fromHtml(mergedText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val trimmedString = strippedHtml.trimSpanned()
        // Only text that renders to something non-blank is kept, so markup like "<p><br></p>" is
        // dropped.
        if (trimmedString.length != 0) {
            parser.articleContentList.add(TextBlock(mergedText))
        }
        return ""
    }

    /**
     * Flushes pending text even when addHtmlItem later adds nothing.
     */
    private fun parseScriptEmbed(element: Element, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        pendingText1 = flushPendingText(pendingText1, parser)
        // Every sibling script under the same parent, before or after the blockquote, is bundled
        // with it. parseElements skips top-level script tags, so these scripts are not emitted a
        // second time.
        val siblingScripts = element.siblingElements().select("script:root")
                .mapNotNull { it.outerHtml() }
                .joinToString("\n")
                .nonBlankOrNull()
        val embedHtml = if (siblingScripts != null) {
            element.outerHtml() + "\n" + siblingScripts
        } else {
            element.outerHtml()
        }
        // Protocol-relative sources ("src=\"//") get an https scheme, since the embed has no page
        // URL to inherit one from.
        val fixedHtml = embedHtml.replace("src=\"//", "src=\"https://")
        parser.addHtmlItem(parser.articleContentList, fixedHtml)
        return pendingText1
    }

    /**
     * Looks up the fact box by matching its id's string form to the element's id. Its text is
     * wrapped in a paragraph and parsed by a fresh parser into a separate block list. Pending text
     * is flushed only when a block is added. A missing or blank box drops the element and lets
     * pending text run on.
     */
    private fun parseFactBox(element: Element, article: Article?, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        val factBoxId = element.attr("id")
        val factsBoxItem = article?.factsBoxes?.firstOrNull { it.id.toString() == factBoxId }
        if (factsBoxItem != null && !factsBoxItem.text.isBlank()) {
            val elements = ArticleContentHtmlParser().parse("<p>${factsBoxItem.text}</p>", ArrayList(), article)
            pendingText1 = flushPendingText(pendingText1, parser)
            parser.articleContentList.add(FactBoxBlock.create(factsBoxItem, elements))
        }
        return pendingText1
    }

    private fun parseIframe(element: Element, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        pendingText1 = flushPendingText(pendingText1, parser)
        val src = element.getImageSource()
        if (src.isBlank()) {
            return ""
        }
        var fixedIframeLink = src
        if (src.startsWith("//")) fixedIframeLink = "https:$fixedIframeLink"

        try {
            element.attr("src", fixedIframeLink)
        } catch (iframeException: Exception) {
        }

        // The first group captures the numeric id, e.g. "...player?episode_id=123&theme=x" yields
        // "123".
        val spreakerEpisodeRegex = Regex("""https://widget.spreaker.com/player\?episode_id=([0-9]+).*""", RegexOption.IGNORE_CASE)
        val spreakerShowRegex = Regex("""https://widget.spreaker.com/player\?show_id=([0-9]+).*""", RegexOption.IGNORE_CASE)

        // Non-null only when the regex matched and an HTTP URL could be built from the id.
        // Otherwise the show check runs next.
        val episodeAdded = spreakerEpisodeRegex.find(fixedIframeLink)?.destructured?.let { (episodeId) ->
            SpreakerEpisode.Utils.getHttpUrlFromId(episodeId)?.let { resolvedUrl ->
                val episodeRequest = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) { downloadClassAsync<SpreakerEpisode>(resolvedUrl) }

                parser.articleContentList.add(PodcastEpisodeBlock(episodeRequest) {
                    CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) { downloadClassAsync<SpreakerEpisode>(resolvedUrl) }
                })
            }
        }
        if (episodeAdded != null) {
            return pendingText1
        }

        // Needs both the episodes URL and the show URL to resolve; if either is null, no block is
        // added and the host checks below run.
        val showAdded = spreakerShowRegex.find(fixedIframeLink)?.destructured?.let { (showId) ->
            SpreakerShowEpisodes.Utils.getHttpUrlFromId(showId)?.let { resolvedUrlShowEpisodes ->
                SpreakerShow.Utils.getHttpUrlFromId(showId)?.let { resolvedUrlShow ->
                    val showEpisodesRequest = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) { downloadClassAsync<SpreakerShowEpisodes>(resolvedUrlShowEpisodes) }
                    // The two downloads run in parallel, and the Pair holds lambdas that start new
                    // downloads of each.
                    val showRequest = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) { downloadClassAsync<SpreakerShow>(resolvedUrlShow) }

                    parser.articleContentList.add(SpreakerEpisodesBlock(showEpisodesRequest,
                        showRequest,
                        Pair(
                            { CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) { downloadClassAsync<SpreakerShowEpisodes>(resolvedUrlShowEpisodes) } },
                            { CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) { downloadClassAsync<SpreakerShow>(resolvedUrlShow) } }
                        )))
                }
            }
        }

        // The host list is matched as case-insensitive substrings anywhere in the link.
        if (showAdded == null) {
            // sites that are rendered as raw html instead of an embedded web view
            if (listOf("datawrapper.dwcdn.net",
                            "https://www.google.com/maps/embed",
                            "ourworldindata.org",
                            "reader.pubhub.dk",
                            "ritzau.dk")
                            .any {
                                fixedIframeLink.contains(it, true)
                            }) {
                // Scripts anywhere inside the iframe's parent come first, followed by the iframe
                // itself; attr returns the same element, now set to full width.
                val html = Elements(
                        (element.parent()?.select("script") ?: Elements()) + element.attr("width", "100%")
                ).outerHtml()

                parser.addHtmlItem(parser.articleContentList, html)
                return pendingText1
            }

            // Add as WebView
            else {
                parser.articleContentList.add(WebContentBlock(url = fixedIframeLink))
            }
        }
        return pendingText1
    }

    // downloads the url and decodes the JSON body as T, null on failure
    private inline fun <reified T> downloadClassAsync(url: HttpUrl): T? {
        val format = DataFormatProvider(JpApplication.appContext).get()
        val crashlytics = Firebase.crashlytics
        var response: Response? = null
        var result: T? = null
        try {
            val request = Request.Builder().url(url).build()
            response = HttpClientProvider.client().newCall(request).execute()
            val body = response.body?.string()
            if (format !is SerializationImpl) {
                throw IllegalArgumentException().fillInStackTrace()
            }
            val json = format.json
            body?.takeIf { !it.isBlank() }?.let {
                try {
                    result = json.decodeFromString<T>(it)
                } catch (exception: Exception) {
                    crashlytics.setCustomKey("url", url.toString())
                    JPLog.logException(crashlytics, "downloadClassAsync()", exception, "")
                }
            }
        } catch (exception: Exception) {
            crashlytics.setCustomKey("url", url.toString())
            JPLog.logException(crashlytics, "downloadClassAsync", exception.fillInStackTrace(), "")
        } finally {
            response?.body?.closeQuietly()
            response?.closeQuietly()
        }
        return result
    }

    /**
     * src wins when non-blank; otherwise data-src, which Jsoup returns as an empty string when
     * absent, so the result is never null.
     */
    private fun Element.getImageSource(): String {
        val src = attr("src").nonBlankOrNull()
        return src ?: attr("data-src")
    }

    private fun parseImage(element: Element, parser: ArticleContentHtmlParser, article: Article?, pendingText: String): String {
        var pendingText1 = pendingText
        val inlineImageRegex = "inline-image://(\\w*)".toRegex(RegexOption.IGNORE_CASE)
        val imgSrc = element.attr("src")
        val inlineImageId = inlineImageRegex.find(imgSrc)?.destructured?.component1()

        pendingText1 = flushPendingText(pendingText1, parser)

        if (inlineImageId != null) {
            val inlineImage = article?.inlineImages?.firstOrNull { it.id == inlineImageId }
            parser.articleContentList.add(ImageBlock.createFromInline(inlineImage))
            return pendingText1
        }
        if (element.hasAttr("src")) {
            val src = element.attr("src")
            val link = src.nonBlankOrNull()
            if (link != null) {
                parser.articleContentList.add(ImageBlock.createFromUrl(link))
            }
        }
        return pendingText1
    }

    /**
     * Needs a non-blank src. imgsrc is kept only when it parses as an HttpUrl, in normalized form.
     * caption is passed raw and may be empty; it is null only when the attribute is absent.
     */
    private fun parseVideoBlock(element: Element, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        pendingText1 = flushPendingText(pendingText1, parser)
        if (element.hasAttr("src")) {
            val src = element.attr("src")
            val resolvedUrl = src.nonBlankOrNull()
            if (resolvedUrl != null) {
                val imageLink = when {
                    element.hasAttr("imgsrc") -> element.attr("imgsrc").nonBlankOrNull()?.toHttpUrlOrNull()?.toString()
                    else -> null
                }
                val caption = if (element.hasAttr("caption")) element.attr("caption") else null
                parser.articleContentList.add(InlineVideoBlock(resolvedUrl, imageLink, caption))
            }
        }
        return pendingText1
    }

    /**
     * "*:root" keeps exactly the direct children. The extra true is the only difference from
     * parseUnorderedList.
     */
    private fun parseOrderedList(element: Element, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        pendingText1 = flushPendingText(pendingText1, parser)
        val listItems = element.children().select("*:root")
        parser.articleContentList.add(ListBlock(listItems, true))
        return pendingText1
    }

    /**
     * Matches the quote box by id string. A missing box, or one with null or blank text, drops the
     * element without flushing, so pending text runs on into the next block.
     */
    private fun parseQuoteBox(element: Element, article: Article?, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        val quoteBoxId = element.attr("id")
        val quoteBox = article?.quoteBoxes?.firstOrNull { it.id.toString() == quoteBoxId }
        if (quoteBox != null && !quoteBox.text.isNullOrBlank()) {
            pendingText1 = flushPendingText(pendingText1, parser)
            parser.articleContentList.add(QuoteBlock.create(quoteBox))
        }
        return pendingText1
    }

    /**
     * infoHtml is parsed by a fresh parser, with null treated as empty. The block is skipped when
     * it has no details and its teaser is not an integer: teaser "5" keeps it, while "five" with
     * no details drops it and keeps the pending text unflushed.
     */
    private fun parseReviewBox(element: Element, article: Article?, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        val reviewBoxId = element.attr("id")
        val reviewBoxItem = article?.reviewBoxes?.firstOrNull { it.id.toString() == reviewBoxId }
        if (reviewBoxItem != null) {
            val infoHtml = reviewBoxItem.infoHtml
            val elements = ArticleContentHtmlParser().parse("<p>${infoHtml ?: ""}</p>", ArrayList(), article)
            val reviewBlock = ReviewBlock.create(reviewBoxItem, elements)
            if (reviewBlock.details.isNullOrEmpty() && reviewBlock.teaser?.toIntOrNull() == null) {
                return pendingText1
            }
            pendingText1 = flushPendingText(pendingText1, parser)
            parser.articleContentList.add(reviewBlock)
        }
        return pendingText1
    }

    /**
     * Tables are shown as web content with this stylesheet appended to the document head by
     * addHtmlItem; protocol-relative sources get https first.
     */
    private fun parseTable(element: Element, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        pendingText1 = flushPendingText(pendingText1, parser)

        val fixedHtml = element.outerHtml().replace("src=\"//", "src=\"https://")

        val style = """<style>
table {
  margin:20px 0;
  font:12px/16px Arial,sans-serif;
  border-collapse: collapse;
  margin-bottom:2px;
  width: auto;
}

th {
  text-align: left;
  font-weight:bold;
  text-transform:uppercase;
}

td {
  text-align: right;
}

td, th {
  padding: 8px;
  border-bottom:1px solid #ccc;
  padding:8px 20px 8px 10px;
}

tr:nth-child(even) {
  background-color: #f7f7f7;
}

tr:nth-child(odd) {
  background-color: #ffffff;
}
</style>"""

        // true is passed on as openInBrowser of the WebContentBlock.
        parser.addHtmlItem(parser.articleContentList, fixedHtml, style, true)
        return pendingText1
    }

    /**
     * Chooses the embed code field by toolboxSource. An unknown source is logged to Crashlytics
     * with the article description and the toolbox, and falls back to a link to the article's
     * desktop URL. Ignored embeds use the same fallback. If the chosen field is null, the element
     * adds nothing and pending text runs on. Otherwise the code is either parsed into native
     * blocks or shown as a web view.
     */
    private fun parseToolBox(element: Element, article: Article?, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        val toolboxId = element.attr("id")
        val toolBoxItem = article?.toolBoxes?.firstOrNull { it.id.toString() == toolboxId }
        if (toolBoxItem != null) {
            var unsupportedToolboxSource = true
            val htmlBlock = when (toolBoxItem.toolboxSource) {
                "fbTool" -> {
                    unsupportedToolboxSource = false
                    toolBoxItem.facebookEmbedCode
                }
                "embeddedCode" -> {
                    unsupportedToolboxSource = false
                    toolBoxItem.socialMediaEmbeddedCode
                }
                "watchEmbeddedCode" -> {
                    unsupportedToolboxSource = false
                    toolBoxItem.watchEmbeddedCode
                }
                "otherTool" -> {
                    unsupportedToolboxSource = false
                    toolBoxItem.otherToolsCode
                }
                else -> null
            }

            if (unsupportedToolboxSource) {
                Firebase.crashlytics.let { f ->
                    f.log("E/ArticleContentHtmlParser: used in article: ${ArticleMapper.describe(article)}")
                    f.log("E/ArticleContentHtmlParser: toolbox id: ${toolBoxItem.id}")
                    f.log("E/ArticleContentHtmlParser: toolbox: $toolBoxItem")
                    f.recordException(Exception("E/ArticleContentHtmlParser: Unsupported toolboxSource: ${toolBoxItem.toolboxSource}"))
                }

                // The flush here makes the one inside parseArticleLink a no-op, and it runs even
                // when no link can be built.
                pendingText1 = flushPendingText(pendingText1, parser)

                return parseArticleLink(article, parser, pendingText1)
            }

            val parsedHtml: ParsedHtml? = htmlBlock?.let {
                parser.buildParsedHtml(htmlBlock = it)
            }

            if (parsedHtml != null) {
                if(parsedHtml.isIgnoredEmbed()) {
                    return parseArticleLink(article, parser, pendingText1)
                }
                // Flushes before the embed's own blocks so that earlier text stays above them.
                val flushedText = flushPendingText(pendingText1, parser)
                if (parsedHtml.parseAsContent) {
                    // The embed's elements start with empty pending text and append to the same
                    // list; their leftover text is flushed at once, so it never merges with text
                    // after the toolbox.
                    return flushPendingText(parser.parseElements(parsedHtml.elements, "", article), parser)
                }
                // Add as WebView
                parser.addHtmlItem(parser.articleContentList, parsedHtml.originalHtml)
                return flushedText
            }
        }

        return pendingText1
    }

    /**
     * Holds one toolbox embed: the https-fixed code, its cleaned top-level elements (null when
     * parsing found none), and whether it is parsed as native content or shown as a web view.
     */
    private class ParsedHtml(
        val originalHtml: String,
        val elements: Elements?,
        val parseAsContent: Boolean
    )

    /**
     * Case-insensitive substring check of the raw embed code against the listed markers.
     */
    private fun ParsedHtml.isIgnoredEmbed(): Boolean {

        val ignoredItems = listOf(
            "soundcloud.com/player",
            "native-app-ignore",
        )

        return ignoredItems.any { originalHtml.contains(it, true) }
    }

    /**
     * Adds an EmbedBlock only when the article's desktop URL parses as an HttpUrl; otherwise
     * nothing is added and pending text is returned unflushed.
     */
    private fun parseArticleLink(article: Article?, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        val url = article?.desktopUrl?.toHttpUrlOrNull()
        if (url != null) {
            pendingText1 = flushPendingText(pendingText1, parser)
            parser.articleContentList.add(EmbedBlock(url))
        }
        return pendingText1
    }

    /**
     * Returns null for blank code. Otherwise protocol-relative sources are made https, and the
     * code is cleaned without touching divs or spans, in non-desktop mode and with later iframes
     * dropped.
     */
    private fun buildParsedHtml(htmlBlock: String): ParsedHtml? {
        val html = htmlBlock
            .nonBlankOrNull()
            ?.replace("src=\"//", "src=\"https://")
            ?: return null

        // isDesktop = false keeps textless divs whenever a script is present, so script targets
        // survive.
        val elements = parseDocument(
            html = html,
            selector = "*:root",
            cleanSpans = false,
            cleanDivs = false,
            isDesktop = false,
            firstIframeOnly = true // keep only the first iframe
        )

        // rendered as parsed content unless the html has form controls or is scripts next to other markup without iframe or blockquote
        val hasIframe = elements?.select("iframe")?.isNotEmpty() == true
        // select on Elements includes each element and its descendants, so a nested script counts
        // the same as a top-level one.
        val hasScriptWithContent = elements != null &&
                elements.select("script").isNotEmpty() &&
                elements.select(":not(script)").isNotEmpty()
        val hasBlockquote = elements?.select("blockquote")?.isNotEmpty() == true
        val hasFormControls = elements?.select("button,select")?.isNotEmpty() == true

        // Parsed as content unless there are form controls. Otherwise an iframe or a blockquote
        // wins, and scripts next to other markup without either are shown raw. E.g. "<div
        // id=x></div><script src=...>" gives false, while a blockquote followed by its script
        // gives true. If parsing yields nothing, elements is null and parseAsContent is still true, so
        // parseElements gets null and the caller adds nothing.
        val parseAsContent = !hasFormControls && (hasIframe || !hasScriptWithContent || hasBlockquote)

        return ParsedHtml(html, elements, parseAsContent)
    }

    /**
     * "*:root" keeps exactly the direct children, which go to ListBlock in their original order.
     */
    private fun parseUnorderedList(element: Element, parser: ArticleContentHtmlParser, pendingText: String): String {
        var pendingText1 = pendingText
        pendingText1 = flushPendingText(pendingText1, parser)
        val listItems = element.children().select("*:root")
        parser.articleContentList.add(ListBlock(listItems))
        return pendingText1
    }

    /**
     * Three cases. Empty paragraphs add nothing. An element with no block tag anywhere inside is
     * appended whole. Otherwise the element is rebuilt from its open tag, with non-blank trimmed
     * text nodes and child elements added in order; a direct block-tag child closes the open
     * element, goes through parseElements, and the element is then reopened. E.g. "<p>Intro<img
     * src=x>Outro</p>" flushes "<p>Intro</p>", adds the image, and returns "<p>Outro</p>".
     */
    private fun parseNode(element: Element, parser: ArticleContentHtmlParser, article: Article?, pendingText: String): String {
        var pendingText1 = pendingText
        val tagsList = parser.blockTagList.split(",")

        val childElements = element.children()

        if (isEmptyParagraph(element)) {
            // Do nothing
        } else if (childElements.isEmpty() || childElements.select(parser.blockTagList).isEmpty()) {
            val extractedHtml = parser.extractHtml(element)
            pendingText1 += extractedHtml
        } else {
            val elementAttrs = element.attributes()
            val tagAttrsString = if (elementAttrs.isEmpty) "" else " $elementAttrs"
            val elementTagName = element.tagName()
            val openTag = "<$elementTagName$tagAttrsString>"
            val closingTag = "</$elementTagName>"
            pendingText1 += openTag

            for (childNode in element.childNodes()) {
                if (childNode is TextNode) {
                    val childNodeText = childNode.wholeText.trim().nonBlankOrNull()
                    if (childNodeText != null) {
                        pendingText1 += childNodeText
                        continue
                    }
                }
                if (childNode is Element) {
                    if (tagsList.any { it.equals(childNode.tagName(), true) }) {
                        // The pending text handed to the block helper is closed first, so the
                        // TextBlock flushed there is balanced HTML.
                        pendingText1 = parser.parseElements(Elements(childNode), pendingText1 + closingTag, article)
                        pendingText1 += openTag
                    } else {
                        //recursive
                        pendingText1 = parseNode(childNode, parser, article, pendingText1)
                    }
                }
            }

            pendingText1 += closingTag
        }

        // The whole pending string, including text carried in from earlier siblings, is re-parsed
        // and cleaned. Empty paragraphs left by the split, such as "<p></p>" after a trailing
        // image, are dropped. When parsing yields no elements, the pending text becomes "".
        val pendingElements = parser.parseDocument(pendingText1, "*:root")

        pendingText1 = ""
        if (pendingElements != null) {
            for (pendingElement in pendingElements) {
                if (!isEmptyParagraph(pendingElement)) {
                    pendingText1 += pendingElement.outerHtml()
                }
            }
        }
        return pendingText1
    }
}
