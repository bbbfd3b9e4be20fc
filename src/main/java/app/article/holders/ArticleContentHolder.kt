/*
 * Base view holder for article content blocks: subclasses render one block in bindContent and may
 * override recycle and setLoading, while this class routes taps on links inside their text.
 * createMovementMethod hands each tapped URL to handleUri, which picks a handler by scheme. Links
 * that resolve to an article id open in the app through openArticle; other links open in the
 * browser. articleId, when set, changes that choice for links back to the article already shown.
 * When AuthStateHolder.isEnabled, a long press lays a tinted overlay naming the holder's class
 * over the item.
 */
package app.article.holders

import android.net.Uri
import android.text.method.MovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.R
import mock.AuthStateHolder
import app.article.blocks.ContentItem
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.databinding.DebugOverlayBinding
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import app.analytics.LinkHighlightMovementMethod
import app.analytics.extractAnyId
import app.analytics.extractArticleId
import app.analytics.getArticleListActivity
import app.analytics.openArticle
import app.analytics.openLinkIfOnline

abstract class ArticleContentHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Compared in openArticle: a link whose id equals this value, and which came with a URL, opens
     * in the browser instead.
     */
    var articleId: String? = null

    init {
        // Checked once at construction, so only holders created while the flag is on get the
        // long-press overlay.
        if (AuthStateHolder.isEnabled) {
            itemView.attachLongPressHelper { addDebugOverlay() }
        }
    }

    fun addDebugOverlay(): Boolean {
        // The overlay is attached through the ViewGroup's own overlay, so a non-group item view
        // returns false and leaves the long press unconsumed.
        val view = itemView as? ViewGroup ?: return false
        val layoutInflater = LayoutInflater.from(view.context)
        val overlayView =
            layoutInflater.inflate(R.layout.article_content_debug_overlay, view, false)
        overlayView.applyRandomBackground(50)

        DebugOverlayBinding.bind(overlayView).overlayLabel.text = javaClass.simpleName

        // Views in an overlay are not laid out by their parent, so the overlay is measured and
        // placed by hand at the item's size at the moment of the press.
        overlayView.measure(
            View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY)
        )
        overlayView.layout(0, 0, view.width, view.height)
        view.overlay?.add(overlayView)
        return true
    }

    /**
     * Hook for subclasses to reset their views.
     */
    open fun recycle() {}

    /**
     * Hook for holders that show a loading state while their content arrives; the related-articles
     * and rating holders call it with false once bound.
     */
    open fun setLoading(isLoading: Boolean) {}

    fun getArticleListActivity(): ArticleListActivity? =
        itemView.context.getArticleListActivity()

    abstract fun bindContent(content: ContentItem)

    /**
     * The callback's boolean tells the movement method whether the tap was handled.
     */
    fun createMovementMethod(): MovementMethod = LinkHighlightMovementMethod.attachTo(emptyArray()) { handleUri(it) }

    // region URI Handling
    private fun handleUri(url: String?): Boolean {
        return if (url != null) {
            // A URL that fails to parse is logged and reported as not handled.
            val uri = try {
                url.toUri()
            } catch (e: Exception) {
                JPLog.logInfoMessage(TextContentHolder.TAG, "Bad uri: $url")
                return false
            }
            when (uri.scheme?.lowercase()) {
                "shippingwatchcom" -> handleShippingWatchUri(uri)
                "http", "https" -> handleHttpUri(uri)
                "file" -> {
                    Firebase.crashlytics.log("W/ArticleContentHolder handleUri: articleId: $articleId uri: $uri")
                    true
                }

                null -> handleHttpUri("http://$uri".toUri())
                else -> false
            }
        } else {
            false
        }
    }

    /**
     * Any id taken from the custom-scheme URI opens that article; no id gives false.
     */
    private fun handleShippingWatchUri(uri: Uri) =
        uri.toString().extractAnyId()?.let { openArticle(it) } ?: false

    private fun handleHttpUri(uri: Uri): Boolean {

        val url = uri.toString()
        val context = itemView.context.applicationContext
        // With an id the link opens in the app, otherwise in the browser.
        val articleId = url.extractArticleId(true, context)
        return if (articleId != null) {
            openArticle(articleId, url)
        } else {
            openInBrowser(url)
        }
    }

    /**
     * Reports the tap as handled whatever openLinkIfOnline does.
     */
    private fun openInBrowser(url: String): Boolean {
        itemView.context.openLinkIfOnline(url)
        return true
    }

    private fun openArticle(articleId: String, url: String? = null): Boolean {
        JPLog.logDebug(TextContentHolder.TAG, "openArticle articleId: $articleId")
        // The custom-scheme path passes no URL, so it always opens the article in the app, even
        // the current one.
        if (url != null && articleId == this.articleId) {
            openInBrowser(url)
        } else {
            itemView.context.openArticle(articleId)
        }
        return true
    }

    // endregion URI Handling
}
