/*
 * Loads image sources into ImageViews through Glide. loadImage and loadWithoutPlaceholder share a
 * path: a null or unconvertible source hides the view. Otherwise the source goes through
 * buildRequestFromManager into the view, and the request is tied to the view's attachment.
 * loadImage adds scaling, a placeholder, a width override and an OomRetryListener that can reload
 * the image once. loadPartnerLogo picks a bundled drawable for one known URL and otherwise loads
 * without a placeholder.
 */
package image.glide

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import app.analytics.normalizeToHttps
import app.analytics.requestManager
import com.bumptech.glide.RequestBuilder
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import app.AuthConstants
import dk.jp.android.R.drawable as DrawableIds
import dk.jp.common.JPLog

/**
 * CENTER_CROP maps to centerCrop() and every other or null scale type maps to fitCenter(). With
 * applyScale false the builder is returned unchanged.
 */
fun <TranscodeType> RequestBuilder<TranscodeType>.applyScaleType(
    applyScale: Boolean,
    scaleType: ImageView.ScaleType?
): RequestBuilder<TranscodeType> =
    if (applyScale) {
        when (scaleType) {
            ImageView.ScaleType.CENTER_CROP -> centerCrop()
            else -> fitCenter()
        }
    } else {
        this
    }

fun ImageView.loadPartnerLogo(source: String?) {
    source
        ?.normalizeToHttps()
        ?.takeIf { !AuthConstants.hidePartnerLogos }
        ?.run {
            // This compares the original argument, while the other branch loads the
            // https-normalized string held in this.
            if (source == "https://media-partner.example/commonimg/articlePartnerLogos/partner_logo.png") {
                visibility = View.VISIBLE
                setImageResource(DrawableIds.crosspublished_finans)
            } else {
                this@loadPartnerLogo.loadWithoutPlaceholder(this)
            }
        }
}

fun ImageView.loadImage(
    source: String?,
    applyScale: Boolean = true,
    placeholderId: Int = DrawableIds.image_placeholder_default,
    retry: Boolean = true
) {
    if (source == null) {
        visibility = View.GONE
        return
    }

    val glideLoadSource = source.toGlideLoadSource()
    if (glideLoadSource != null) {
        try {
            val placeholder = AppCompatResources.getDrawable(context, placeholderId)

            // The width is passed only once it has been measured as positive, and
            // Target.SIZE_ORIGINAL is used otherwise. The height is always SIZE_ORIGINAL.
            requestManager
                .buildRequestFromManager(glideLoadSource)
                .applyScaleType(applyScale, scaleType)
                .placeholder(placeholder)
                .override(
                    width.takeIf { it > 0 } ?: Target.SIZE_ORIGINAL,
                    Target.SIZE_ORIGINAL
                )
                .listener(
                    OomRetryListener(
                        view = this,
                        retry = retry,
                        source = source,
                        applyScale = applyScale,
                        placeholderId = placeholderId
                    )
                )
                .into(this)
                .clearOnDetach()
        } catch (e: Exception) {
            // Exceptions while building or starting the request are logged and swallowed, leaving
            // visibility as it was.
            JPLog.logException(crashlytics = Firebase.crashlytics, tag = "ImageView.load", throwable = e)
        }
    } else {
        visibility = View.GONE
    }
}

fun ImageView.loadWithoutPlaceholder(source: String?) {
    if (source == null) {
        visibility = View.GONE
        return
    }

    val glideLoadSource = source.toGlideLoadSource()
    if (glideLoadSource != null) {
        try {
            requestManager
                .buildRequestFromManager(glideLoadSource)
                .listener(
                    object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // The view is shown on success and on failure alike. Returning false
                            // lets Glide go on to set the result on the view.
                            visibility = View.VISIBLE
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            visibility = View.VISIBLE
                            return false
                        }
                    }
                )
                .into(this)
                .clearOnDetach()
        } catch (e: Exception) {
            JPLog.logException(crashlytics = Firebase.crashlytics, tag = "ImageView.loadWithoutPlaceholder", throwable = e)
        }
    } else {
        visibility = View.GONE
    }
}
