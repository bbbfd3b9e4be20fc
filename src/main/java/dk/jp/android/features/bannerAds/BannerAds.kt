/*
 * Holds a pair of banner ad definitions, one for small screens and one for large, which is
 * serialized as article list content and can create its own ad view for view storage. createView
 * inflates the banner layout, retries with the application context, and only then logs to
 * Crashlytics and gives up with null. The copy functions build new instances by changing both
 * screen variants the same way, and an absent variant stays absent.
 */
package dk.jp.android.features.bannerAds

import android.content.Context
import android.view.LayoutInflater
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import app.article.blocks.ContentItem
import dk.jp.android.databinding.AdBannerBinding
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.common.JPLog
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import dk.jp.android.features.recyclerViewViewStorage.StorageView
import dk.jp.android.features.recyclerViewViewStorage.StorageViewItem

@Serializable
data class BannerAds(
    val smallScreen: BannerAd?,
    val largeScreen: BannerAd?
): ArticleListContent(), ContentItem, StorageViewItem {

    /**
     * The view type is fixed at 20 for every instance and is written under the CONTENT_TYPE key.
     */
    @SerialName("CONTENT_TYPE")
    override val viewType: Int = 20

    override fun createView(selectedContext: Context): StorageView? {
        return try {
            inflateView(selectedContext)
        } catch (e: Exception) {
            // If inflating with the given context throws, the same inflation is tried again with
            // the application context.
            try {
                inflateView(selectedContext.applicationContext)
            } catch (e: Exception) {
                // The exception is reported and null returned only when both attempts fail, so
                // callers must handle a missing view.
                JPLog.logException(Firebase.crashlytics, "BannerAds", e.fillInStackTrace(), "")
                null
            }
        }
    }

    fun inflateView(selectedContext: Context): AdManagerAdViewCompat {
        val binding = AdBannerBinding.inflate(LayoutInflater.from(selectedContext), null, false)
        // The cast throws if the layout's root is not an AdManagerAdViewCompat, and createView
        // catches that like any other inflation failure.
        return binding.root as AdManagerAdViewCompat
    }

    fun copy(): BannerAds {
        return BannerAds(smallScreen?.copy(), largeScreen?.copy())
    }

    fun copyParent(): BannerAds {
        // Each variant is replaced by a copy of its parent(); a null variant or a null parent()
        // leaves that slot null.
        val smallScreenCopy = smallScreen?.parent()?.copy()
        val largeScreenCopy = largeScreen?.parent()?.copy()
        return BannerAds(smallScreenCopy, largeScreenCopy)
    }

    fun copyChild(): BannerAds {
        val smallScreenCopy = smallScreen?.child()?.copy()
        val largeScreenCopy = largeScreen?.child()?.copy()
        return BannerAds(smallScreenCopy, largeScreenCopy)
    }

    fun copyFallback(): BannerAds {
        return BannerAds(smallScreen?.copyFallback(), largeScreen?.copyFallback())
    }

    /** The banner above an article's content (as the first banner of a list). */
    fun toTopBannerAds(): BannerAds = copyParent()

    /** The banner below an article's content. */
    fun toBottomBannerAds(): BannerAds = copyChild()
}
