/*
 * Binds an Article into a list row: it picks the title and teaser text, the time format, a section
 * label or finans icon, the thumbnail and the bookmark highlight, and sets a click that opens the
 * article. bind fills the text views and then calls bindThumbnail. bindThumbnail picks an image
 * URL by layout type and passes it to the companion's applyImage. Views are looked up by id on
 * every bind and any of them may be missing, so every write is null-safe. Clicks from all holders
 * pass through one throttler kept in the companion object.
 */
package app.articles

import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.text.HtmlCompat
import app.analytics.CodeThrottle
import app.analytics.nonBlankOrNull
import app.analytics.openArticle
import app.analytics.toVisibility
import app.analytics.trimSpanned
import app.articles.binding.ArticleListContentLayoutType
import app.articles2.toArticleId
import app.readarticles.BookmarkStoreFactory
import dk.jp.android.R.bool as BoolIds
import dk.jp.android.R.drawable as DrawableIds
import dk.jp.android.R.id as ResId
import dk.jp.android.entities.capi.article.Article
import frontpage.blocks.BlockViewHolder
import image.glide.loadImage

class ArticleListViewHolder(view: View, private val bookmarksEnabled: Boolean = true) :
    BlockViewHolder(view) {

    /**
     * Created once per holder from the application context, and read on each bind only when
     * bookmarksEnabled is true.
     */
    private val bookmarkStore =
        BookmarkStoreFactory(itemView.context.applicationContext).create()

    companion object {
        // Lives in the companion, so a single throttler is shared by every holder.
        @JvmStatic
        val clickThrottler: CodeThrottle = CodeThrottle(800)

        @JvmStatic
        fun onArticleClick(holder: ArticleListViewHolder, article: Article, view: View) {
            launchArticle(holder, article, view)
        }

        fun launchArticle(holder: ArticleListViewHolder, article: Article, view: View) {
            clickThrottler.throttle {
                val context = holder.itemView.context
                context.openArticle(article.toArticleId())
            }
        }

        private fun applyImage(
            article: Article,
            imageView: ImageView,
            holder: ArticleListViewHolder,
            videoIndicator: ImageView?,
            imageUrl: String?
        ) {
            val video = article.video?.iPhoneUrl
            // There is a video only when iPhoneUrl is present and not blank.
            val hasVideo = video != null && !video.isBlank()
            // Reset first, because a recycled row may still be GONE from an earlier article that
            // had no image.
            imageView.visibility = View.VISIBLE

            // With no image URL, a video article shows a placeholder drawable and any other
            // article hides the image view.
            if (imageUrl == null || imageUrl.isBlank()) {
                if (hasVideo) {
                    val drawable =
                        AppCompatResources.getDrawable(holder.itemView.context, DrawableIds.video_preview_empty)
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable)
                    }
                } else {
                    imageView.visibility = View.GONE
                }
            } else {
                imageView.loadImage(imageUrl)
            }

            // The indicator follows hasVideo whether or not an image URL exists.
            videoIndicator?.visibility = hasVideo.toVisibility()
        }
    }

    fun bind(article: Article, articleListContentLayoutType: ArticleListContentLayoutType) {
        // Falls back from the frontpage title to the default title, and leaves the text null when
        // both are blank.
        val title = article.titles?.frontpage?.nonBlankOrNull() ?: article.titles?.default?.nonBlankOrNull()

        val frontpageTeaser = article.teasers?.frontpage?.nonBlankOrNull() ?: ""
        // The blank check runs after HTML parsing and trimming, so a frontpage teaser like "<p>
        // </p>" counts as empty and the default teaser is used instead; that default is shown even
        // if it is blank.
        var teaserHtml: Spanned? =
            HtmlCompat.fromHtml(frontpageTeaser, HtmlCompat.FROM_HTML_MODE_LEGACY).trimSpanned()
                .takeIf { !it.isBlank() }
        if (teaserHtml == null) {
            val defaultTeaser = article.teasers?.default?.nonBlankOrNull() ?: ""
            teaserHtml =
                HtmlCompat.fromHtml(defaultTeaser, HtmlCompat.FROM_HTML_MODE_LEGACY).trimSpanned()
        }

        val tvTitle: TextView? = itemView.findViewById(ResId.tv_title)
        val tvTeaser: TextView? = itemView.findViewById(ResId.tv_teaser)
        val tvSectionName: TextView? = itemView.findViewById(ResId.tv_section_name)
        val tvPublishDate: TextView? = itemView.findViewById(ResId.tv_publish_date)
        val lockedArticleIndicator: TextView? = itemView.findViewById(ResId.locked_article_indicator)
        lockedArticleIndicator?.visibility = article.lockedArticleVisibilityOnLists()
        val ivSectionNameFinans: ImageView? = itemView.findViewById(ResId.iv_section_name_finans)
        val sectionNameVisibleOnList = itemView.resources.getBoolean(BoolIds.section_name_visible_on_list)

        // LATEST_NEWS_ARTICLE rows show an absolute time, and all other layouts show a relative
        // time.
        tvPublishDate?.text = if (articleListContentLayoutType == ArticleListContentLayoutType.LATEST_NEWS_ARTICLE) {
            article.getTime()
        } else {
            article.getRelativeTime()
        }

        tvTitle?.text = title
        tvTeaser?.text = teaserHtml

        // When the resource flag is false, the section views are left as the layout set them.
        // INVISIBLE keeps the label's space, so the row does not shift when switching between text
        // and icon.
        if (sectionNameVisibleOnList) {
            tvSectionName?.text = article.getDisplaySectionName()
            if (article.isCrossPublishedFinans()) {
                tvSectionName?.visibility = View.INVISIBLE
                ivSectionNameFinans?.visibility = View.VISIBLE
            } else {
                tvSectionName?.visibility = View.VISIBLE
                ivSectionNameFinans?.visibility = View.INVISIBLE
            }
        }

        bindThumbnail(article, articleListContentLayoutType)
        // Set again on each bind so the listener captures the article currently shown.
        itemView.setOnClickListener { view -> onArticleClick(this, article, view) }

        if (bookmarksEnabled) {
            val isBookmarked = bookmarkStore.isBookmarked(article.toArticleId())
            // The activated state lets the views' state-based styling mark bookmarked articles.
            tvTitle?.isActivated = isBookmarked
            tvTeaser?.isActivated = isBookmarked
        }
    }

    fun bindThumbnail(article: Article, articleListContentLayoutType: ArticleListContentLayoutType) {
        val ivThumb: ImageView? = itemView.findViewById(ResId.img_thumb)
        val videoIndicator: ImageView? = itemView.findViewById(ResId.video_indicator)

        // Rows without an img_thumb view skip both the image and the video indicator.
        if (ivThumb != null) {
            val topImage = article.topImages?.firstOrNull()
            // Only the first top image is used. TOP_ARTICLE takes its small rendition, and the
            // other layouts take the thumb.
            val path = when (articleListContentLayoutType) {
                ArticleListContentLayoutType.TOP_ARTICLE -> topImage?.small?.url
                else -> topImage?.thumb?.url
            }
            applyImage(article, ivThumb, this, videoIndicator, path)
        }
    }
}
