/*
 * Hosts a banner ad view inside a list row and fits the surrounding frame to the ad's state.
 * setStorageView moves a stored AdManagerAdViewCompat into the banner container. Before attaching
 * it, it binds the view's cached content with the state for the current orientation, so the frame
 * already matches the ad. bindContent shows or hides the header, footer, background and optional
 * top and bottom views and sets divider margins from the small-screen settings. It then asks the
 * first refreshable fragment of the article list activity to refresh. getStorageView finds the
 * attached ad view again by its id.
 */
package dk.jp.android.features.bannerAds

import adstate.AdViewState
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.AuthConstants
import dk.jp.android.R
import dk.jp.android.databinding.AdContentFrameBinding
import refresh.AdRefreshable
import dk.jp.android.features.recyclerViewViewStorage.StorageView
import dk.jp.android.features.recyclerViewViewStorage.StorageViewHost
import dk.jp.android.features.recyclerViewViewStorage.StorageViewItem
import dk.jp.android.features.recyclerViewViewStorage.StorageViewState
import kotlin.math.roundToInt
import app.analytics.getArticleListActivity
import app.analytics.toVisibility
import app.analytics.detachFromParent

class JPBannerAdContentFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
    ): LinearLayout(context, attrs, defStyleAttr), StorageViewHost {

    private val binding = AdContentFrameBinding.inflate(LayoutInflater.from(context), this, true)

    override fun bindContent(content: StorageViewItem?, viewState: StorageViewState) {
        // Anything other than an AdViewState with BannerAds content is ignored, and so is content
        // without a small-screen variant; the layout below depends only on smallScreen, and
        // largeScreen is not consulted.
        if (viewState !is AdViewState || content !is BannerAds) return
        val smallScreen = content.smallScreen ?: return

        // In these states the banner is not shown: the attached ad view is hidden and this frame detached.
        val bannerViewShown = when (viewState) {
            AdViewState.ERROR,
            AdViewState.DISABLED,
            AdViewState.UNINITIATED,
            AdViewState.HIDE -> {
                // The ad view is hidden and this frame detached only when an ad view is attached;
                // without one, the frame stays in place but is still laid out as hidden below.
                val storageView = getStorageView()
                if (storageView != null) {
                    storageView.hide()
                    detachFromParent()
                }
                false
            }
            else -> true
        }

        val bannerViewVisibility = bannerViewShown.toVisibility()
        // The background stays visible while UNINITIATED, so the banner's space is kept before the
        // ad loads; UNINITIATED gives hidden header, footer, top and bottom views but a visible
        // background and container.
        val backgroundVisibility = (viewState == AdViewState.UNINITIATED || bannerViewShown).toVisibility()
        val topViewVisibility = (bannerViewShown && smallScreen.hasTopView()).toVisibility()
        val bottomViewVisibility = (bannerViewShown && smallScreen.hasBottomView()).toVisibility()
        // Each edge gets the divider height as its margin when smallScreen asks for that divider,
        // and the no-divider height otherwise.
        val topMarginRes = if (smallScreen.hasTopDivider()) {
            R.dimen.recyclerview_divider_height
        } else {
            R.dimen.no_recyclerview_divider_height
        }
        val bottomMarginRes = if (smallScreen.hasBottomDivider()) {
            R.dimen.recyclerview_divider_height
        } else {
            R.dimen.no_recyclerview_divider_height
        }

        binding.topView.visibility = topViewVisibility
        binding.bottomView.visibility = bottomViewVisibility
        binding.bannerBackground.apply {
            val params = layoutParams as LinearLayout.LayoutParams
            params.topMargin = resources.getDimension(topMarginRes).roundToInt()
            params.bottomMargin = resources.getDimension(bottomMarginRes).roundToInt()
            // Reassigning layoutParams makes the changed margins take effect.
            layoutParams = params
            visibility = backgroundVisibility
        }
        binding.bannerHeader.visibility = bannerViewVisibility
        binding.bannerFooter.visibility = bannerViewVisibility
        binding.bannerContainer.visibility = backgroundVisibility

        // After every bind, including the hidden states, the first fragment of the article list
        // activity that implements AdRefreshable is refreshed; nothing happens if there is no such
        // activity or fragment.
        binding.root.context.getArticleListActivity()
            ?.supportFragmentManager
            ?.fragments
            ?.firstNotNullOfOrNull {
                if (it is AdRefreshable) it else null
            }?.refresh()
    }

    // The ad view currently placed under the banner id, if any.
    override fun getStorageView(): StorageView? {
        // A missing view gives null, and the cast throws if the view under that id is not a
        // StorageView.
        return binding.root.findViewById<View>(R.id.banner) as StorageView?
    }

    override fun setStorageView(storageView: StorageView) {
        val bannerAdFrame = binding.bannerContainer
        // Nothing is attached when Google Ad Manager is disabled or the storage view is not an
        // Android View.
        if (!AuthConstants.googleAdManager_enabled || storageView !is View) return

        if(storageView is AdManagerAdViewCompat) {
            bannerAdFrame.removeAllViewsInLayout()
            // A view can have only one parent, so it is removed from its previous container before
            // addView; the container is emptied without a layout pass because the new child is
            // added right after.
            storageView.detachFromParent()
            val viewState = storageView.viewStateForOrientation(
                bannerAdFrame.resources.configuration.orientation
            )
            // The frame is bound with the view's cached content and orientation-specific state
            // before the view is added, so visibility and margins are already correct; with no
            // cached content the frame keeps its previous layout.
            storageView.getCachedContent()?.let {
                bindContent(it, viewState)
            }
            // The ad fills the container's width and takes its own height.
            bannerAdFrame.addView(
                storageView,
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        }
        if (storageView is AdManagerAdViewCompat) {
            bannerAdFrame.removeAllViewsInLayout()
            storageView.detachFromParent()
            val viewState = storageView.viewStateForOrientation(
                bannerAdFrame.resources.configuration.orientation
            )
            storageView.getCachedContent()?.let {
                bindContent(it, viewState)
            }
            bannerAdFrame.addView(
                storageView,
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        }
    }
}
