/*
 * Shows one inline image with its caption and opens it full screen on tap. bindContent only keeps
 * the block, and the view changes only when onViewAttachedToWindow calls bindImage. A holder that
 * is bound but not yet attached therefore still shows the previous image.
 */
package app.article.holders

import android.graphics.drawable.PictureDrawable
import android.view.View
import app.analytics.clearTextSelection
import app.analytics.nonBlankOrNull
import app.article.blocks.ContentItem
import app.article.blocks.ImageBlock
import app.article.viewmodel.SelectableTextPrefs
import dk.jp.android.databinding.ImageBinding
import dk.jp.android.features.imageView.ImageViewFragment
import image.glide.loadImage

/**
 * Binding happens in two steps. bindContent only stores the block, and the image, caption and
 * click handler are applied in onViewAttachedToWindow.
 */
class InlineImageHolder (
    view: View
) : ArticleContentHolder(view), View.OnAttachStateChangeListener {

    /**
     * The block from the last bind; bindImage reads it on each attach.
     */
    private var imageContent: ImageBlock? = null
    private val binding: ImageBinding = ImageBinding.bind(itemView)

    private fun bindImage() {
        imageContent?.let { image ->
            binding.img.loadImage(image.imageItem.smallUrl)
            binding.txtCaption.apply {
                // Read on every attach, so a changed preference shows after the next attach.
                setTextIsSelectable(SelectableTextPrefs.selectable.get())
                // A blank caption counts as no caption and hides the view.
                val caption = image.imageItem.caption?.nonBlankOrNull()
                if (caption == null) {
                    visibility = View.GONE
                } else {
                    text = caption
                    visibility = View.VISIBLE
                }
            }
            // Replaces any click listener from an earlier bind, so a tap always opens this block's
            // image.
            itemView.setOnClickListener {
                // Vector images are not opened in the fullscreen viewer
                if (binding.img.drawable !is PictureDrawable) {
                    // When getArticleListActivity returns null, the tap does nothing.
                    getArticleListActivity()?.supportFragmentManager
                        ?.beginTransaction()
                        ?.add(ImageViewFragment.newInstance(image.imageItem), "FULLSCREEN_DIALOG_FRAGMENT_TAG")
                        ?.commit()
                }
            }
        }
    }

    override fun bindContent(content: ContentItem) {
        // A non-ImageBlock stores null, and bindImage then changes nothing.
        imageContent = content as? ImageBlock
    }

    override fun recycle() {
        // Drops any caption selection before the view is reused.
        binding.txtCaption.clearTextSelection()
    }

    override fun onViewAttachedToWindow(v: View) {
        // Runs again on every attach, reloading the image and replacing the click listener.
        bindImage()
    }

    override fun onViewDetachedFromWindow(v: View) {
    }
}
