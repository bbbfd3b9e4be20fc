package image.glide

import android.os.Looper
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class SizeReadyCallback(
    private val aspectRatio: Double,
    private val looper: Looper,
    private val returnValue: Ref.BooleanRef,
    private val view: ImageView,
    private val source: String,
    private val skipMemory: Boolean,
    private val placeholderId: Int
) : com.bumptech.glide.request.target.SizeReadyCallback {
    /**
     * Forwards the target's measured size to checkSizeAndRetry. skipMemory goes in as its
     * applyScale argument.
     */
    override fun onSizeReady(width: Int, height: Int) {
        OomRetryListener.checkSizeAndRetry(aspectRatio, looper, returnValue, view, source, skipMemory, placeholderId, width, height)
    }
}
