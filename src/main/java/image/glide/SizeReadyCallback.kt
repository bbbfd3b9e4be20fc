/*
 * Carries the loaded image's aspect ratio and reload arguments until Glide reports the target's
 * size.
 */
package image.glide

import android.os.Looper
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * Named like the Glide interface it implements, hence the fully qualified supertype.
 */
class SizeReadyCallback(
    private val aspectRatio: Double,
    private val looper: Looper,
    private val returnValue: Ref.BooleanRef,
    private val view: ImageView,
    private val source: String,
    private val applyScale: Boolean,
    private val placeholderId: Int
) : com.bumptech.glide.request.target.SizeReadyCallback {
    /**
     * Forwards the target's measured size to checkSizeAndRetry.
     */
    override fun onSizeReady(width: Int, height: Int) {
        OomRetryListener.checkSizeAndRetry(aspectRatio, looper, returnValue, view, source, applyScale, placeholderId, width, height)
    }
}
