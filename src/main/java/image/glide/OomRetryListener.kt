/*
 * Watches a loadImage request and can schedule a single reload of the same source with retry
 * turned off. On success it asks the target for its size through a SizeReadyCallback, and a
 * mismatch with the image's aspect ratio queues a reload 50 ms later. On a failure whose root
 * causes include an OutOfMemoryError, it logs and queues a reload 200 ms later. Both reloads are
 * posted on the main looper of the activity found from the view's context, so nothing is retried
 * when no such activity is found.
 */
package image.glide

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.analytics.getArticleListActivity
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlin.jvm.internal.Ref

class OomRetryListener(
    private val view: ImageView,
    private val retry: Boolean,
    private val source: String,
    private val applyScale: Boolean,
    private val placeholderId: Int
) : RequestListener<Drawable> {
    companion object {
        private fun reloadImage(view: ImageView, source: String, applyScale: Boolean, placeholderId: Int) {
            view.loadImage(source = source, applyScale = applyScale, placeholderId = placeholderId, retry = false)
        }

        private fun reloadImageAlt(view: ImageView, source: String, applyScale: Boolean, placeholderId: Int) {
            view.loadImage(source = source, applyScale = applyScale, placeholderId = placeholderId, retry = false)
        }

        fun checkSizeAndRetry(
            aspectRatio: Double, looper: Looper, returnValue: Ref.BooleanRef,
            view: ImageView, source: String, applyScale: Boolean, placeholderId: Int, width: Int, height: Int,
        ) {
            // Both ratios are height over width. An 800 by 400 image gives 0.5, so a 1000 by 500
            // target matches, while a 1000 by 600 target (0.6) causes a reload; the doubles are
            // compared exactly.
            val newAspectRatio = height.toDouble() / width
            if (aspectRatio != newAspectRatio) {
                // reload when the target size has another aspect ratio than the loaded image
                Handler(looper)
                    .postDelayed({ reloadImageAlt(view, source, applyScale, placeholderId) }, 50L)
                // returnValue is read when onResourceReady returns, so this changes the result only
                // if the size arrives before then.
                returnValue.element = true
            }
        }
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // Shared with the SizeReadyCallback so that a size delivered synchronously inside getSize
        // can flip the result before it is returned.
        val returnValue = Ref.BooleanRef()
        view.context.getArticleListActivity()
            ?.mainLooper
            ?.let { looper ->
                if (retry) {
                    val aspectRatio = resource.intrinsicHeight / resource.intrinsicWidth.toDouble()
                    target?.getSize(
                        SizeReadyCallback(
                            aspectRatio = aspectRatio,
                            looper = looper,
                            returnValue = returnValue,
                            view = view,
                            source = source,
                            applyScale = applyScale,
                            placeholderId = placeholderId
                        )
                    )
                }
            }
        view.visibility = View.VISIBLE
        // True tells Glide the listener handled the result, so the target does not receive this
        // resource.
        return returnValue.element
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        e?.let { exception ->
            view.context
                .getArticleListActivity()
                ?.mainLooper
                ?.let { looper ->
                    exception.rootCauses.firstOrNull {
                        it is OutOfMemoryError
                    }?.let {
                        if (retry) {
                            Firebase.crashlytics.apply {
                                JPLog.logInfoMessage("ImageView.load", "we got the OutOfMemoryError retrying, see the exception")
                                log("we got the OutOfMemoryError retrying, see the exception")
                                JPLog.logException(this, "ImageView.load", exception)
                            }
                            Handler(looper).postDelayed(
                                { reloadImage(view, source, applyScale, placeholderId) },
                                200L
                            )
                            // Returning true keeps Glide from passing the failure on to the
                            // target, so no error drawable is shown while the reload is pending.
                            return true
                        } else {
                            return false
                        }
                    }
                    // Reached when no root cause is an OutOfMemoryError.
                    return false
                }
        }
        // A null exception or a missing activity looper also ends here.
        return false
    }
}
