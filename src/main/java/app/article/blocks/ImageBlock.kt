/*
 * Wraps an ImageItem as a view type 9 item, built from a single address or an inline image entry.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.InlineImageItem
import dk.jp.android.features.imageView.ImageItem

class ImageBlock(val imageItem: ImageItem): ContentItem {
    override val viewType: Int = 9

    companion object ImageBlockFactory {

        /**
         * The same address serves as both the small and the big image, with no caption.
         */
        fun createFromUrl(imgSrc: String): ImageBlock {
            return ImageBlock(
                imageItem = ImageItem(
                    smallUrl = imgSrc,
                    bigUrl = imgSrc,
                    caption = null
                )
            )
        }

        /**
         * A null item or a missing size yields null URLs rather than failing.
         */
        fun createFromInline(item: InlineImageItem?): ImageBlock {
            return ImageBlock(
                imageItem = ImageItem(
                    smallUrl = item?.small?.url,
                    bigUrl = item?.big?.url,
                    caption = item?.imageCaption
                )
            )
        }
    }
}
