/*
 * An image given either as a ready Drawable or as a URL string.
 */
package app.banner

import android.graphics.drawable.Drawable

sealed class ImageSource {

    data class ImageDrawable(
        val drawable: Drawable
    ) : ImageSource()

    data class ImageUrl(
        val imageUrl: String
    ) : ImageSource() {

        companion object {
            /**
             * Null or blank input, such as " ", yields null instead of an ImageUrl.
             */
            fun fromUrl(url: String?): ImageSource? =
                url?.takeIf { !it.isBlank() }
                    ?.let { ImageUrl(it) }
        }
    }
}
