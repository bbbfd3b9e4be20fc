/*
 * Binds a VideoBlock as a tappable thumbnail with an optional caption. The thumbnail is the
 * primary top image, or else the first one, with its caption shown only when it is not blank. With
 * no top images, a placeholder drawable is shown and the caption is hidden. A tap on the
 * thumbnail's parent passes the video's iPhoneUrl to ArticleListActivity.playVideo.
 */
package app.article.holders

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import dk.jp.android.R
import app.article.blocks.ContentItem
import app.article.blocks.VideoBlock
import dk.jp.android.databinding.VideoBinding
import image.glide.loadImage
import app.article.viewmodel.SelectableTextPrefs
import coordinator.TopImagesUtils
import app.analytics.clearTextSelection

class VideoHolder(view: View) : ArticleContentHolder(view) {

    private val binding = VideoBinding.bind(view)

    override fun bindContent(content: ContentItem) {
        val block = (content as VideoBlock)
        // Read before the image handling so the click listener below captures it.
        val iPhoneUrl = block.video?.iPhoneUrl
        block.topImages
            ?.let { TopImagesUtils.mapTopImages(it) }
            ?.let { items -> items.firstOrNull { it.primary } ?: items.firstOrNull() }
            ?.let {
                // Only the small rendition is used for the thumbnail.
                binding.imgThumb.loadImage(it.small?.url)
                val imageCaption = it.imageCaption
                binding.tvVideoCaption.apply {
                    visibility =
                        if (imageCaption.isNullOrBlank()) View.GONE else View.VISIBLE
                    text = imageCaption
                    setTextIsSelectable(SelectableTextPrefs.selectable.get())
                }
            }
            ?: run {
                // Reached when topImages is null or maps to an empty list.
                AppCompatResources.getDrawable(itemView.context, R.drawable.video_preview_empty)?.let {
                    binding.imgThumb.setImageDrawable(it)
                }
                binding.tvVideoCaption.visibility = View.GONE
            }

        (binding.imgThumb.parent as? ViewGroup)?.setOnClickListener {
            // The listener is set on the thumbnail's parent group, when there is one, so the whole
            // preview area responds.
            onVideoClick(iPhoneUrl, it)
        }
    }

    override fun recycle() {
        binding.tvVideoCaption.clearTextSelection()
    }

    private fun onVideoClick(iPhoneUrl: String?, @Suppress("UNUSED_PARAMETER") view: View) {
        openVideoUrl(iPhoneUrl, view)
    }

    private fun openVideoUrl(iPhoneUrl: String?, @Suppress("UNUSED_PARAMETER") view: View) {
        // Nothing happens without a URL or outside an ArticleListActivity.
        iPhoneUrl?.let {
            getArticleListActivity()?.playVideo(iPhoneUrl)
        }
    }
}
