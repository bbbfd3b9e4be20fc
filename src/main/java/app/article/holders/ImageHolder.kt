/*
 * Shows a block's top image with an optional caption and opens it full screen on tap. bindContent
 * only stores the TopImagesBlock; the views are filled in bindImage, which runs from
 * onViewAttachedToWindow, so nothing is drawn until the view is attached. The primary image is
 * chosen, or else the first, and its small or big URL is used according to a resource flag.
 * Without a usable URL the whole item view is hidden.
 */
package app.article.holders

import android.view.View
import dk.jp.android.R
import app.article.blocks.ContentItem
import app.article.blocks.TopImagesBlock
import dk.jp.android.databinding.ImageContentBinding
import dk.jp.android.features.imageView.ImageItem
import dk.jp.android.features.imageView.ImageViewFragment
import image.glide.loadImage
import app.article.viewmodel.SelectableTextPrefs
import coordinator.TopImagesUtils
import app.analytics.clearTextSelection
import app.analytics.nonBlankOrNull
import app.analytics.toVisibility

class ImageHolder(view: View) : ArticleContentHolder(view), View.OnAttachStateChangeListener {

    private var imageData: TopImagesBlock? = null

    private val binding = ImageContentBinding.bind(view)

    override fun bindContent(content: ContentItem) {
        // A block of another type stores null, and bindImage then does nothing.
        imageData = content as? TopImagesBlock
    }

    override fun recycle() {
        binding.tvImageCaption.clearTextSelection()
    }

    override fun onViewAttachedToWindow(v: View) {
        bindImage()
    }

    override fun onViewDetachedFromWindow(v: View) {}

    private fun bindImage() {
        imageData?.let {
            // The selectable-text setting is read again on every attach.
            binding.tvImageCaption.setTextIsSelectable(SelectableTextPrefs.selectable.get())

            // Example: images [A, B primary] give B; [A, B] with none primary give A; an empty
            // list gives no item.
            val item = it.topImages?.let { TopImagesUtils.mapTopImages(it) }
                ?.let { items -> items.firstOrNull { item -> item.primary } ?: items.firstOrNull() }?.let { item ->
                    ImageItem(item.small?.url, item.big?.url, item.imageCaption)
                }
            with(binding) {
                val caption = item?.caption?.nonBlankOrNull()
                tvImageCaption.apply {
                    text = caption
                    visibility = (caption != null).toVisibility()
                }
                // The resource boolean lets each configuration choose the big or small rendition.
                val url = if (itemView.resources.getBoolean(R.bool.useBigImageInArticleView)) item?.bigUrl else item?.smallUrl
                url
                    ?.nonBlankOrNull()
                    .apply {
                        // Inside apply, this is the URL or null; null or empty hides the item
                        // view, and loadImage still receives the value.
                        itemView.visibility = (!isNullOrEmpty()).toVisibility()
                        img.loadImage(this)
                    }
            }

            // A click listener is set only when an image item exists.
            item?.let { itemView.setOnClickListener { view -> onImageClick(item, view) } }
        }
    }

    private fun onImageClick(item: ImageItem, @Suppress("UNUSED_PARAMETER") view: View) {
        showFullscreenImage(item, view)
    }

    /**
     * Adds ImageViewFragment under a fixed tag; it is skipped when the context is not an
     * ArticleListActivity.
     */
    private fun showFullscreenImage(item: ImageItem, @Suppress("UNUSED_PARAMETER") view: View) {
        getArticleListActivity()?.apply {
            supportFragmentManager
                ?.beginTransaction()
                ?.add(ImageViewFragment.newInstance(item), "FULLSCREEN_DIALOG_FRAGMENT_TAG")
                ?.commit()
        }
    }
}
