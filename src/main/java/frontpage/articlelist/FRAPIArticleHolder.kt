/*
 * Binds one front-page article to a recycled list row. bind resets the title's read state, then
 * styles the row by ArticleListContentLayoutType: most-read rows get rank and time, and all other
 * layouts get layout-specific extras, the breaking/impact/live marker group and a content-source
 * marker. It then loads the thumbnail, installs a throttled click handler and activates the title
 * when the article id is in the bookmark store. Marker animations loop through a callback that
 * restarts them while their ImageView is still reachable, and the click throttle sits in the
 * companion object, so one instance serves every holder.
 */
package frontpage.articlelist

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import app.analytics.CodeThrottle
import app.analytics.openArticle
import app.analytics.openLinkIfOnline
import app.analytics.toVisibility
import app.analytics.parseHexColor
import app.articles.binding.ArticleListContentLayoutType

import app.AuthConstants
import dk.jp.android.R.drawable as DrawableIds
import dk.jp.android.R.color as ResAnim
import dk.jp.android.R.dimen as ResDimen
import dk.jp.android.R.id as ResId

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.common.JPLog

import dk.jp.android.databinding.MostReadLayoutBinding

import frontpage.blocks.BlockViewHolder

import image.glide.loadImage

import java.lang.ref.WeakReference

import app.readarticles.BookmarkStore
import app.readarticles.BookmarkStoreFactory

/**
 * Row holder for article lists; when selectable is false, bind never touches the title's activated
 * state, so read articles are not marked.
 */
class FRAPIArticleHolder(
    view: View,
    private val selectable: Boolean = true
) : BlockViewHolder(view) {

    /**
     * Built once per holder from the application context and queried in bind with the article id
     * as a string.
     */
    private val readStore: BookmarkStore =
        BookmarkStoreFactory(this.itemView.context.applicationContext)
            .create()

    /**
     * Default tint for marker animations, resolved once from the theme at construction; used
     * whenever the article supplies no title color.
     */
    private val animationMarkerColor =
        ResourcesCompat.getColor(
            view.resources,
            ResAnim.animation_marker_color,
            view.context.theme
        )

    /**
     * Views are looked up by id on every call and most lookups are null-safe, so one method serves
     * layouts that lack some of these views. The steps run in order: reset, layout-specific
     * styling, image, click listener, then read state last so it overrides the reset.
     */
    fun bind(
        article: FRAPIArticle,
        articleListContentLayoutType: ArticleListContentLayoutType
    ) {
        // Reset
        resetState(false)

        // Extract data from the article object
        val id = article.id
        val link = article.link
        val shouldOpenExternal = article.openExternally()
        val styledTitle = article.styledTitle
        val contentSourceName = article.nativeAppDesign?.markerDisplayName
        // These three colors are read only when a marker display name exists; otherwise they stay
        // null and the source-marker branch below falls back to black text and a transparent fill
        // and stroke.
        val contentSourceBackground = contentSourceName?.let { article.nativeAppDesign.markerBackgroundColor }
        val contentSourceFontColor = contentSourceName?.let { article.nativeAppDesign.markerFontColor }
        val contentSourceBorderColor = contentSourceName?.let { article.nativeAppDesign.markerBorderColor }

        // Null when the design or its title font color is absent, in which case the teaser, time,
        // marker strings and animations keep their layout or default colors.
        val textTitleColor = article.nativeAppDesign?.titleFontColor?.parseHexColor()
        val backgroundColor = article.backgroundColor

        // Layout setup and view configuration
        val title = this.itemView.findViewById<TextView>(ResId.tv_title)
        val teaser = this.itemView.findViewById<TextView>(ResId.tv_teaser)?.also { teaser ->
            article.nativeAppDesign?.nativeAppTeaser.also {
                teaser.text = it
                teaser.visibility = (!it.isNullOrBlank()).toVisibility()
            }
            textTitleColor?.let(teaser::setTextColor)
        }

        // Most-read rows skip all marker handling and use the generated view binding instead of
        // individual lookups.
        when (articleListContentLayoutType) {
            ArticleListContentLayoutType.MOST_READ_FRAPI_ARTICLE -> {
                val bindings = MostReadLayoutBinding.bind(this.itemView)
                bindings.rank.apply {
                    // A missing ranking sets the text to null, clearing any rank left by a
                    // previous bind.
                    text = article.mostReadRanking?.toString()
                    article.nativeAppDesign?.mostReadRankColor?.parseHexColor()?.let(this::setTextColor)
                }

                bindings.time.apply {
                    text = article.relativeTime
                    textTitleColor?.let(this::setTextColor)
                }

                title.text = styledTitle
                this.itemView.setBackgroundColor(backgroundColor)
            }
            else -> {
                // The inner when only adds layout-specific extras; the marker and source-marker
                // code after it runs for every layout except most-read.
                when (articleListContentLayoutType) {
                    ArticleListContentLayoutType.LATEST_NEWS_ARTICLE, ArticleListContentLayoutType.LATEST_NEWS_FRAPI_ARTICLE -> {
                        val latestNewsDelimiter: View = this.itemView.findViewById(ResId.latest_news_delimiter)
                        article.nativeAppDesign?.listSeparatorColor?.parseHexColor()?.let(latestNewsDelimiter::setBackgroundColor)

                        val timeTextView = this.itemView.findViewById<TextView>(ResId.tv_publish_date).also {
                            textTitleColor?.let(it::setTextColor)
                        }
                        // The time text is set after the lookup, and safe calls skip it in layouts
                        // without tv_publish_date.
                        timeTextView?.text = article.time
                    }
                    ArticleListContentLayoutType.DAILY_LIVE_CONTENT_ARTICLE -> {
                        textTitleColor?.let {
                            this.itemView.findViewById<TextView>(ResId.daily_live_content_string)?.setTextColor(it)
                        }
                        // startMarkerAnimation tints the daily-live animation with the title color
                        // when present, otherwise with animationMarkerColor.
                        this.itemView.findViewById<ImageView>(ResId.daily_live_content_animation)?.also { animationView ->
                            this.startMarkerAnimation(WeakReference(animationView), DrawableIds.anim_marker_daily_live_content, textTitleColor)
                        }
                    }
                    else -> { }
                }

                // Markers
                val breakingMarker = this.itemView.findViewById<View>(ResId.include_breaking_marker)
                val liveMarker = this.itemView.findViewById<View>(ResId.include_live_marker)
                val impactMarker = this.itemView.findViewById<View>(ResId.iv_impact_marker)
                val impactMarkerMargin = this.itemView.findViewById<View>(ResId.view_margin_impact_marker)
                val crosspublishedMarkers = this.itemView.findViewById<View>(ResId.include_crosspublished_markers)
                val textMarker = this.itemView.findViewById<TextView>(ResId.tv_text_marker)
                val imageFinansMarker = this.itemView.findViewById<CardView>(ResId.cv_finansmarker)
                val imageFinansMarkerLogo = this.itemView.findViewById<ImageView>(ResId.iv_finans_external_link)
                val imageExternalLink = this.itemView.findViewById<ImageView>(ResId.iv_external_link)
                val lockedArticleIndicator = this.itemView.findViewById<TextView>(ResId.locked_article_indicator)

                // lockedArticleVisibilityOnLists returns a View visibility constant that is
                // applied directly.
                lockedArticleIndicator?.visibility = article.lockedArticleVisibilityOnLists()
                this.itemView.setBackgroundColor(backgroundColor)

                title?.text = styledTitle

                // Setup the marker, although it should only be shown in some cases

                article.markers ?.let { markers ->
                    when {
                        // Branch order sets priority: breaking news wins over impact, and impact
                        // wins over live blog. For example, an article flagged both breaking and
                        // live shows only the breaking marker. Each branch sets the visibility of
                        // all four marker views.
                        markers.breakingNews == true -> {
                            breakingMarker?.visibility = View.VISIBLE
                            liveMarker?.visibility = View.GONE
                            impactMarker?.visibility = View.GONE
                            impactMarkerMargin?.visibility = View.GONE

                            // The breaking animation uses the default marker tint, not the title
                            // color; the title color only recolors the marker text below.
                            breakingMarker?.findViewById<ImageView>(ResId.breaking_animation)?.also { breakingImageView ->
                                this.setAnimatedDrawable(WeakReference(breakingImageView), DrawableIds.anim_marker_breaking)
                            }



                            textTitleColor?.let {
                                breakingMarker?.findViewById<TextView>(ResId.marker_breaking_string)?.setTextColor(it)
                            }
                        }

                        // The impact marker needs both the AuthConstants.supportFinansImpact flag
                        // and the article flag; without the flag, an impact article falls through
                        // to the live or empty branch.
                        AuthConstants.supportFinansImpact && markers.contentSourceImpact == true -> {
                            breakingMarker?.visibility = View.GONE
                            liveMarker?.visibility = View.GONE
                            impactMarker?.visibility = View.VISIBLE
                            // INVISIBLE rather than GONE keeps the margin view's space next to the
                            // impact marker.
                            impactMarkerMargin?.visibility = View.INVISIBLE
                        }

                        markers.liveBlog == true -> {
                            breakingMarker?.visibility = View.GONE
                            impactMarker?.visibility = View.GONE
                            impactMarkerMargin?.visibility = View.GONE
                            liveMarker?.visibility = View.VISIBLE

                            // As with breaking, the live animation keeps the default tint
                            // regardless of the title color.
                            liveMarker?.findViewById<ImageView>(ResId.live_animation)?.also { liveImageView ->
                                this.setAnimatedDrawable(WeakReference(liveImageView), DrawableIds.anim_marker_live)
                            }

                            textTitleColor?.let {
                                liveMarker?.findViewById<TextView>(ResId.marker_live_string)?.setTextColor(it)
                            }
                        }

                        else -> {
                            breakingMarker?.visibility = View.GONE
                            liveMarker?.visibility = View.GONE
                            impactMarker?.visibility = View.GONE
                            impactMarkerMargin?.visibility = View.GONE
                        }
                    }

                }

                when {
                    // Finans content counts only when it also opens externally. A Finans article
                    // that opens in-app but has a display name takes the text-marker branch; with
                    // neither, every source-marker view is hidden.
                    article.markers?.contentSourceFinans == true && shouldOpenExternal -> {
                        crosspublishedMarkers?.visibility = View.VISIBLE
                        imageExternalLink?.visibility = View.GONE
                        imageFinansMarker?.visibility = View.VISIBLE
                        imageFinansMarkerLogo?.visibility = View.VISIBLE
                        textMarker?.visibility = View.GONE
                    }

                    !contentSourceName.isNullOrBlank() -> {
                        crosspublishedMarkers?.visibility = View.VISIBLE
                        // The external-link icon appears beside the text marker only for articles
                        // that open externally.
                        imageExternalLink?.visibility = (shouldOpenExternal).toVisibility()
                        imageFinansMarker?.visibility = View.GONE
                        imageFinansMarkerLogo?.visibility = View.GONE
                        textMarker?.visibility = View.VISIBLE
                        textMarker?.text = contentSourceName

                        val textColor = (contentSourceFontColor?.parseHexColor() ?: Color.BLACK)
                        textMarker?.setTextColor(textColor)


                        val textBackground = textMarker?.background
                        if (textBackground is GradientDrawable) {
                            // mutate() gives this view its own drawable state, so changing the
                            // stroke and fill does not recolor other views whose background comes
                            // from the same resource.
                            val mutableDrawable = textBackground.mutate() as? GradientDrawable
                            mutableDrawable?.let {
                                val strokeSize = textMarker.resources.getDimensionPixelSize(ResDimen.text_marker_stroke_size)
                                // Stroke width comes from a dimension resource; missing or
                                // unparsed border and background colors become transparent.
                                it.setStroke(strokeSize, contentSourceBorderColor?.parseHexColor() ?: Color.TRANSPARENT)
                                it.setColor(contentSourceBackground?.parseHexColor() ?: Color.TRANSPARENT)
                            }
                        }
                    }

                    else -> {
                        crosspublishedMarkers?.visibility = View.GONE
                        imageExternalLink?.visibility = View.GONE
                        imageFinansMarker?.visibility = View.GONE
                        imageFinansMarkerLogo?.visibility = View.GONE
                        textMarker?.visibility = View.GONE
                    }
                }
            }
        }

        // Runs for every layout type, including most-read.
        this.bindImage(article, articleListContentLayoutType)

        // onClick listener
        this.itemView.setOnClickListener { view ->
            onItemClick(shouldOpenExternal, link, id, this, view)
        }

        // Read state is looked up by the id as a string. Unselectable holders and articles without
        // an id leave isActivated untouched.
        // The title doubles as the read-state area.
        if (this.selectable && id != null) {
            // The numeric id is matched as a string, e.g. 123 is looked up as "123", so the store
            // must hold ids in that form.
            val isRead = this.readStore.contains(id.toString())
            title?.isActivated = isRead
        }
    }

    /**
     * Clears the read state a previous bind left on the title.
     */
    private fun resetState(isRead: Boolean) {
        // bind passes false, so each rebind starts with an unactivated title before the read
        // check.
        this.itemView.findViewById<TextView>(ResId.tv_title)?.isActivated = isRead
    }

    /**
     * Public so the thumbnail can be reloaded without a full rebind; rows without img_thumb are
     * left unchanged.
     */
    fun bindImage(
        article: FRAPIArticle,
        articleListContentLayoutType: ArticleListContentLayoutType
    ) {
        this.itemView.findViewById<ImageView>(ResId.img_thumb)?.also { image ->
            this.itemView.findViewById<ImageView>(ResId.video_indicator)?.visibility = View.GONE

            when (articleListContentLayoutType) {
                // Top articles load the small image URL and all other layouts load the thumb URL;
                // either may be null.
                ArticleListContentLayoutType.TOP_FRAPI_ARTICLE -> bindThumbnail(article, image, article.image?.nativeAppUrls?.small)
                else -> bindThumbnail(article, image, article.image?.nativeAppUrls?.thumb)
            }
        }
    }

    /**
     * Returns early if the view has been collected, has no context or the drawable cannot be
     * created. Each call builds a new drawable, tints it, attaches a looping callback, sets it on
     * the view and starts it.
     */
    private fun setAnimatedDrawable(reference: WeakReference<ImageView>, @DrawableRes resId: Int, tint: Int = this.animationMarkerColor) {
        val imageView = reference.get() ?: return
        val context = imageView.context ?: return
        val animatedDrawable: AnimatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(context, resId) ?: return
        animatedDrawable.setTint(tint)
        animatedDrawable.registerAnimationCallback(MarkerAnimationCallback(reference, animatedDrawable))
        // The weak reference is read again here, so a view collected in the meantime is skipped.
        reference.get()?.setImageDrawable(animatedDrawable)
        if (!animatedDrawable.isRunning) {
            animatedDrawable.start()
        }
    }

    /**
     * A null tint falls through to setAnimatedDrawable's default parameter, animationMarkerColor.
     */
    private fun startMarkerAnimation(reference: WeakReference<ImageView>, @DrawableRes resId: Int, tint: Int?) {
        if (tint != null) {
            this.setAnimatedDrawable(reference, resId, tint)
        } else {
            this.setAnimatedDrawable(reference, resId)
        }
    }

    // Restarts the animation each time it ends, as long as the view is still alive
    private class MarkerAnimationCallback(
        private val reference: WeakReference<ImageView>, private val animated: AnimatedVectorDrawableCompat
    ) : Animatable2Compat.AnimationCallback() {

        /**
         * The restart is posted to the view's message queue instead of running inside the end
         * callback. If the view has been collected, get() returns null and the loop stops.
         */
        override fun onAnimationEnd(drawable: Drawable?) {
            this.reference.get()?.post { startAnimatedDrawable(this.animated) }
        }

        private fun startAnimatedDrawable(animated: AnimatedVectorDrawableCompat) {
            animated.start()
        }
    }

    companion object {
        private fun bindThumbnail(
            article: FRAPIArticle,
            view: ImageView,
            url: String?
        ) {
            // The ratio is width divided by height, e.g. 4 and 3 give 1.3333334f. Either dimension
            // missing yields null, and any exception is logged and also yields null.
            val aspectRatio: Float? = article.image?.nativeAppUrls?.let { nativeAppUrls ->
                try {
                    nativeAppUrls.aspectWidth?.let { aspectWidth ->
                        nativeAppUrls.aspectHeight?.run { aspectWidth.toFloat() / this }
                    }
                } catch (e: Exception) {
                    JPLog.logException(Firebase.crashlytics, "FRAPIArticleHolder", e, "")
                    null
                }
            }

            // Exact float comparison picks the placeholder: 16 by 9 gives 1.7777778f and the 16x9
            // placeholder, 5 by 3 gives 1.6666666f. Any other ratio, such as 3 by 2, or a null
            // ratio uses the default placeholder.
            @DrawableRes val placeholder: Int = if (aspectRatio == 1.3333334f) {
                DrawableIds.image_placeholder_4x3
            } else if (aspectRatio == 1f) {
                DrawableIds.image_placeholder_1x1
            } else if (aspectRatio == 1.6666666f) {
                DrawableIds.image_placeholder_5x3
            } else if (aspectRatio == 1.7777778f) {
                DrawableIds.image_placeholder_16x9
            } else {
                DrawableIds.image_placeholder_default
            }

            view.loadImage(url, placeholderId = placeholder)
        }


        /**
         * Lives in the companion object, so taps on different rows and different holders all pass
         * through this one CodeThrottle.
         */
        private var clickThrottle = CodeThrottle(800L)

        private fun onItemClick(shouldOpenExternal: Boolean, link: String?, id: Int?, holder: FRAPIArticleHolder, view: View) {
            launchClickAction(shouldOpenExternal, link, id, holder, view)
        }

        /**
         * External articles open their link through openLinkIfOnline, and all others open by id
         * string through openArticle. A null link or id makes the tap do nothing.
         */
        private fun launchClickAction(shouldOpenExternal: Boolean, link: String?, id: Int?, holder: FRAPIArticleHolder, view: View) {
            clickThrottle.throttle {
                if (shouldOpenExternal) {
                    link?.let { holder.itemView.context.openLinkIfOnline(it) }
                } else {
                    id?.toString()?.let {
                        holder.itemView.context.openArticle(it)
                    }
                }
            }
        }
    }
}
