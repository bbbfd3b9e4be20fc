/*
 * Supplies Html.fromHtml with drawables for image sources that Glide fills in after the text is
 * already laid out. getDrawable sizes a blank bitmap from the placeholder's aspect ratio and
 * returns a DrawableTarget at once. That object is both the drawable placed in the text and the
 * Glide target, so Glide's callbacks swap the inner drawable it paints. Sizes are scaled to the
 * TextView's current width, and after each bounds change the text is reassigned so the view lays
 * out again.
 */
package image.glide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.Html
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.analytics.requestManager
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import dk.jp.android.R.drawable as DrawableIds
import dk.jp.android.R.id as ResId
import kotlin.math.roundToInt

class HtmlImageGetter(private val textView: TextView) : Html.ImageGetter {

    /**
     * The bitmap passed in only backs the BitmapDrawable base class. draw paints the field
     * drawable instead, which starts null, so nothing is drawn until a placeholder, result or
     * error arrives.
     */
    private inner class DrawableTarget(bitmap: Bitmap) :
        BitmapDrawable(textView.context.resources, bitmap), Target<Bitmap> {
        private var drawable: Drawable? = null

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            showBitmap(bitmap = resource, transition = transition)
        }

        override fun onLoadStarted(placeholder: Drawable?) {
            setDrawable(placeholder)
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            setDrawable(errorDrawable)
        }

        override fun removeCallback(cb: SizeReadyCallback) {
            // no op
        }

        override fun getSize(cb: SizeReadyCallback) {
            // Posting defers the answer to the TextView's message queue, so the size is computed
            // from the view's width at that later point.
            textView.post { deliverSize(cb) }
        }

        fun showBitmap(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
            setDrawable(BitmapDrawable(textView.context.resources, bitmap))
        }

        override fun onLoadCleared(drawable: Drawable?) {
            setDrawable(drawable)
        }

        override fun onStart() {
            // no op
        }

        override fun onStop() {
            // no op
        }

        override fun onDestroy() {
            // no op
        }

        override fun setRequest(request: Request?) {
            // no op
        }

        override fun getRequest(): Request? {
            return null
        }

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }

        private fun deliverSize(cb: SizeReadyCallback) {
            val size = drawable?.let { computeSize(it) }
                ?: Pair(
                    textView.width,
                    textView.height
                )
            cb.onSizeReady(size.first, size.second)
        }

        fun updateBounds(drawable: Drawable) {
            val imageSize = computeSize(drawable)
            val height = imageSize.second
            // Skipped when the outer bounds already match, so repeated callbacks with the same
            // size do not reassign the text.
            if (bounds.right != textView.width || bounds.bottom != height) {
                val width = textView.width
                setBounds(0, 0, width, height)
                val xCenter = width / 2f
                val imageXCenter = imageSize.first / 2f
                // Centers the inner drawable in the full width. computeSize returns the view width
                // whenever it is positive, so a 1000 px view gives 500 - 500 to 500 + 500 and the
                // image spans 0 to 1000.
                drawable.setBounds(xCenter.roundToInt() - imageXCenter.roundToInt(), 0, xCenter.roundToInt() + imageXCenter.roundToInt(), height)

                // Reassigning the same text makes the TextView lay out again and pick up the new
                // bounds of this span.
                textView.text = textView.text
            }
        }

        fun setDrawable(drawable: Drawable?) {
            // Null is ignored, so a clear or failure without a drawable leaves the last drawable
            // shown.
            if (drawable != null) {
                this@DrawableTarget.drawable = drawable
                updateBounds(drawable)
            }
        }
    }

    fun computeSize(drawable: Drawable): Pair<Int, Int> {
        // Width over height of the intrinsic size: 400 by 200 gives 2.0, so a 1000 px view yields
        // (1000, 500). Before layout the view width is 0, so the fallback (1, 1) is returned.
        val aspectRatio = drawable.intrinsicWidth / drawable.intrinsicHeight.toFloat()
        val width = textView.width
        val height = (width / aspectRatio).roundToInt()
        return if (width > 0 && height > 0) {
            Pair(width, height)
        } else {
            Pair(1, 1)
        }
    }

    override fun getDrawable(source: String): Drawable? = source
        .toGlideLoadSource()
        ?.let { glideLoadSource ->
            val placeholder = AppCompatResources.getDrawable(textView.context, DrawableIds.image_placeholder_default) as LayerDrawable
            placeholder.findDrawableByLayerId(ResId.logo_simple_white).level = 100

            val imageSize = computeSize(placeholder)
            val width = imageSize.first
            val height = imageSize.second

            val drawableTarget =
                DrawableTarget(
                    Bitmap.createBitmap(
                        /* display = */ textView.resources.displayMetrics,
                        /* width = */ width,
                        /* height = */ height,
                        /* config = */ Bitmap.Config.ARGB_8888
                    )
                )
            textView.requestManager
                .asBitmap()
                .buildRequest(glideLoadSource)
                .placeholder(placeholder)
                .into(drawableTarget)
            drawableTarget
        }
}
