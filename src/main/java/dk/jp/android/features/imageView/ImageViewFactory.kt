package dk.jp.android.features.imageView

import a5.a_2
import android.content.Context
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class ImageViewFactory : a_2() {

    override fun c(context: Context): SubsamplingScaleImageView {
        return super.c(context).apply {
            // Fills the area behind the image tiles with this colour.
            setTileBackgroundColor(i0.a_2.getColor(this.context, app.R.color.whiteNoAlpha))
        }
    }
}
