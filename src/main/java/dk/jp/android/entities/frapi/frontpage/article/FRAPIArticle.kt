/*
 * Holds one front-page article and derives its display values. The background colour comes from
 * the override the list sets, the styled title from inline HTML, and every time text from epoch
 * converted to milliseconds. The two transient fields are set by the list after decoding and are
 * never serialized.
 */
package dk.jp.android.entities.frapi.frontpage.article

import android.graphics.Color
import android.text.format.DateUtils
import androidx.core.text.HtmlCompat
import app.AuthConstants
import app.analytics.formatRelativeDate
import app.analytics.toVisibility
import dk.jp.android.features.articleList.ArticleListContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * An article as the front-page API lists it. epoch is the publishing time in seconds since
 * 1970; the time texts are derived from it like Article's.
 */
@Serializable
data class FRAPIArticle(
    val byline: String? = null,
    val contentType: String? = null,
    val epoch: Long? = null,
    val id: Int? = null,
    val image: Image? = null,
    val kicker: String? = null,
    val link: String? = null,
    val markers: Markers? = null,
    val nativeAppDesign: NativeAppDesign = NativeAppDesign(),
    val section: String? = null,
    val teaser: String? = null,
    val title: String? = null,
) : ArticleListContent() {

    /** Set by the list for most-read zones, counting from 1. */
    @Transient
    var mostReadRanking: Int? = null

    /** Set by the list from the zone's content background colour. */
    @Transient
    var overrideBackgroundColor: Int? = null

    /**
     * Falls back to transparent when the list set no zone colour.
     */
    val backgroundColor: Int
        get() = overrideBackgroundColor ?: Color.TRANSPARENT

    /** The title with its inline markup applied. */
    val styledTitle: CharSequence?
        get() = title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).trim() }

    /**
     * Converts seconds to milliseconds: epoch 1,700,000,000 becomes 1,700,000,000,000 ms. A null
     * epoch makes every time text below null.
     */
    private val date: Date?
        get() = epoch?.let { Date(it * DateUtils.SECOND_IN_MILLIS) }

    val relativeTime: String?
        get() = date?.let {
            // Uses minute resolution and no flags, so a time 90 seconds in the past reads as one
            // minute ago.
            DateUtils.getRelativeTimeSpanString(it.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, 0).toString()
        }

    /**
     * Null when epoch is null.
     */
    val relativeDate: String?
        get() = date?.formatRelativeDate()

    /**
     * Gives a 24-hour clock in the device locale, such as 14:05, and builds a new formatter on
     * each read.
     */
    val time: String?
        get() = date?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) }

    /** Without an id the article cannot be opened in the app, so its link goes to the browser. */
    fun openExternally(): Boolean = id == null

    /**
     * A null markers object or a null locked flag counts as not locked.
     */
    fun lockedArticleVisibilityOnLists(): Int =
        (markers?.locked == true && AuthConstants.show_article_locked_state_in_article_lists).toVisibility()
}
