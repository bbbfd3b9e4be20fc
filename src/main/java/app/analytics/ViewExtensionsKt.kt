/*
 * View helpers for article items. The main one builds the publication line as a Spanned text, one
 * TextAppearanceSpan per piece added through appendStyledSpan. The others give a coroutine scope
 * from the context, a Glide RequestManager tied to the hosting BaseFragment when there is one, and
 * a way to detach a view from its parent.
 */
package app.analytics

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.findFragment
import app.AuthConstants
import dk.jp.android.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import dk.jp.android.features.shared.BaseFragment
import kotlinx.coroutines.CoroutineScope

/**
 * Returns null when the date, the locked label and the update info are all absent or blank.
 * Otherwise it joins the parts that are present in that order, with a delimiter between
 * neighbours.
 */
internal fun View.buildPublicationInfo(
    publicationDate: String?,
    lastUpdateInfo: String?,
    isLocked: Boolean,
): Spanned? {

    val datePublished = publicationDate
        ?.trim()
        ?.nonBlankOrNull()

    // The locked label also needs the AuthConstants switch to be on.
    val labelLocked = if (isLocked && AuthConstants.showArticleLockedStatus) {
        resources.getString(R.string.locked_article_indicator_text)
    } else null

    val dateUpdated = lastUpdateInfo
        ?.trim()
        ?.nonBlankOrNull()

    val delimiter = resources.getString(R.string.publication_information_delimiter)

    if (datePublished == null && dateUpdated == null && labelLocked == null) return null

    var value: SpannableStringBuilder? = null

    // A missing date still adds an empty span. With only the label and the update info present,
    // the length stays 0, so no delimiter leads and the result is label, delimiter, update info.
    value = value.appendStyledSpan(this, datePublished ?: "", R.style.Timestamp)

    if (labelLocked != null) {
        if (value.length > 0) value =
            value.appendStyledSpan(this, delimiter, R.style.TimestampUpdateInfoDelimiter)
        value =
            value.appendStyledSpan(this, labelLocked, R.style.PublicationLockedArticleStyle)
    }

    if (dateUpdated != null) {
        if (value.length > 0) value =
            value.appendStyledSpan(this, delimiter, R.style.TimestampUpdateInfoDelimiter)
        value = value.appendStyledSpan(this, dateUpdated, R.style.UpdateInfo)

    }

    return value
}


internal fun SpannableStringBuilder?.appendStyledSpan(
    view: View,
    value: String,
    textAppearanceRes: Int,
): SpannableStringBuilder {
    val append = SpannableStringBuilder(value)
    append.setSpan(
        TextAppearanceSpan(
            view.context, textAppearanceRes
        ), 0, append.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    // With a null receiver, the new styled piece becomes the builder; otherwise it is appended and
    // the receiver is returned.
    return this?.append(append) ?: append
}


internal val View.viewScope: CoroutineScope get() = context.getCoroutineScope()

internal val View.requestManager: RequestManager
    get() = try {
        // findFragment throws when no fragment hosts the view, and the cast throws when that
        // fragment isn't a BaseFragment; both cases lead to the fallback.
        val fragment: BaseFragment = findFragment()
        Glide.with(fragment)
    } catch (e: Exception) {
        // Not hosted in a BaseFragment: fall back to the activity, then to the view itself
        context.getArticleListActivity()?.let { Glide.with(it) } ?: Glide.with(this)
    }

internal fun View.detachFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
