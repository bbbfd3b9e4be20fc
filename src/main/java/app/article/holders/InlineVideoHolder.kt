/*
 * Renders an inline video block as a thumbnail with an optional caption; a tap asks the article
 * list activity to play the block's URL.
 */
package app.article.holders

import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import dk.jp.android.R
import app.analytics.clearTextSelection
import app.analytics.nonBlankOrNull
import app.analytics.toVisibility
import app.article.blocks.ContentItem
import app.article.blocks.InlineVideoBlock
import app.article.viewmodel.SelectableTextPrefs
import dk.jp.android.databinding.VideoBinding
import image.glide.loadImage

class InlineVideoHolder(
    view: View
) : ArticleContentHolder(view) {

    private val binding: VideoBinding = VideoBinding.bind(itemView)

    override fun bindContent(content: ContentItem) {
        // Expects an InlineVideoBlock. Any other ContentItem throws ClassCastException.
        val videoContent = content as InlineVideoBlock
        // A blank imageUrl counts as missing, so the placeholder drawable is shown instead.
        val thumbnailUrl = videoContent.imageUrl?.nonBlankOrNull()

        if (thumbnailUrl != null) {
            binding.imgThumb.loadImage(thumbnailUrl)
        } else {
            // If the drawable resolves to null, the thumbnail keeps whatever it showed before.
            AppCompatResources.getDrawable(itemView.context, R.drawable.video_preview_empty)?.let {
                binding.imgThumb.setImageDrawable(it)
            }
        }
        // The listener captures this block and is replaced on the next bind; with no activity the
        // tap does nothing.
        itemView.setOnClickListener {
            getArticleListActivity()?.playVideo(videoContent.url)
        }
        binding.tvVideoCaption.apply {
            // A blank caption is still assigned as text, but the view stays GONE.
            visibility = (videoContent.caption.isNullOrBlank().not()).toVisibility()
            text = videoContent.caption
            // Read on each bind, so rebound items follow a changed preference.
            setTextIsSelectable(SelectableTextPrefs.selectable.get())
        }
    }

    override fun recycle() {
        // Clears any caption selection so it does not carry over into the next bound block.
        binding.tvVideoCaption.clearTextSelection()
    }

    companion object {
        private val TAG = InlineVideoHolder::class.java.simpleName
    }
}
