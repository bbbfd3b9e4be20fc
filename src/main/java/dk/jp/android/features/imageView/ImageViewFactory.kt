/*
 * Supplies the image viewer's still-image views, reusing the library default but painting a fixed
 * colour behind the image tiles.
 */
package dk.jp.android.features.imageView

import android.content.Context
import androidx.core.content.ContextCompat
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class ImageViewFactory : com.github.piasy.biv.view.ImageViewFactory() {

    override fun createStillImageView(context: Context): SubsamplingScaleImageView {
        return super.createStillImageView(context).apply {
            // The colour is resolved through the view's own context, so the factory needs no
            // context of its own.
            setTileBackgroundColor(ContextCompat.getColor(this.context, dk.jp.android.R.color.whiteNoAlpha))
        }
    }
}
