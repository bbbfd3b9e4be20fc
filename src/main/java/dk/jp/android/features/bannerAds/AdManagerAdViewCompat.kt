/*
 * Hosts one Ad Manager banner view inside a frame and tracks a load state for each orientation.
 * cacheContent stores the BannerAds and requests an ad for the current orientation. requestAd
 * picks the banner and ad unit, replaces the child ad view and records LOADING. The ad listener
 * then records LOADED or HIDE and asks the enclosing JPBannerAdContentFrame to rebind. The storage
 * hooks pass resume, pause and destroy on to the ad view, and resetRenderingState forgets every
 * recorded state.
 */
package dk.jp.android.features.bannerAds

import adstate.AdViewState
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout
import app.AuthConstants
import app.analytics.detachFromParent
import app.analytics.isSameAdUnit
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import consent.AbstractConsentManagement
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import dk.jp.android.features.recyclerViewViewStorage.StorageView
import dk.jp.android.features.recyclerViewViewStorage.StorageViewItem

/**
 * The banner slot's ad view (Google Ad Manager), kept in view storage across recycling. It requests
 * the banner for the current orientation (small screen in portrait, large screen in landscape) under
 * the ad unit the ad consent allows; a slot with no fill or no ad unit hides.
 */
class AdManagerAdViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), StorageView {

    /**
     * Last content given to cacheContent; rebind does nothing while it is null.
     */
    private var cachedContent: BannerAds? = null

    /**
     * The single child ad view. It is replaced on each new request and set to null on destroy.
     */
    private var adView: AdManagerAdView? = null

    /**
     * Keyed by the Configuration.ORIENTATION_* value, so portrait and landscape keep separate
     * states.
     */
    private val states = mutableMapOf<Int, AdViewState>()

    /** The state of the banner for [orientation] (Configuration.ORIENTATION_*). */
    fun viewStateForOrientation(orientation: Int): AdViewState = when {
        // The global flag overrides any recorded state.
        !AuthConstants.googleAdManager_enabled -> AdViewState.DISABLED
        else -> states[orientation] ?: AdViewState.UNINITIATED
    }

    override fun cacheContent(content: StorageViewItem): Boolean {
        if (content !is BannerAds) return false
        cachedContent = content
        // Requests only for the orientation in effect now; the other orientation stays UNINITIATED
        // until it is requested.
        requestAd(resources.configuration.orientation)
        return true
    }

    override fun getCachedContent(): StorageViewItem? = cachedContent

    private fun bannerFor(orientation: Int): BannerAd? = cachedContent?.let {
        // Landscape prefers largeScreen and falls back to smallScreen. Every other orientation
        // value uses smallScreen only.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) it.largeScreen ?: it.smallScreen else it.smallScreen
    }

    /**
     * Any exception while reaching the consent manager counts as no consent, so the no-consent ad
     * unit is used.
     */
    private fun consentGiven(): Boolean = try {
        EntryPointAccessors.fromApplication(context.applicationContext, ConsentEntryPoint::class.java)
            .consentManagement()
            .isConsentDependentBannerAdsEnabled()
    } catch (e: Exception) {
        false
    }

    private fun requestAd(orientation: Int) {
        if (!AuthConstants.googleAdManager_enabled) {
            states[orientation] = AdViewState.DISABLED
            return
        }
        val banner = bannerFor(orientation)
        val adUnit = banner?.adUnitFor(consentGiven())
        // A banner that has an ad unit but an empty size list still hides.
        if (banner == null || adUnit == null || banner.sizes.isEmpty()) {
            states[orientation] = AdViewState.HIDE
            return
        }
        val sizes = banner.sizes.map { AdSize(it.width, it.height) }.toSet()
        // Skips the reload only when the current view already has this unit and these sizes and
        // this orientation is LOADED; a LOADING state reloads.
        if (adView.isSameAdUnit(adUnit, sizes) && states[orientation] == AdViewState.LOADED) return

        val view = AdManagerAdView(context).also {
            it.adUnitId = adUnit
            it.adSizes = sizes.toTypedArray()
        }
        // The old view is removed before the new one is added, so the frame holds one ad view.
        adView?.let { removeView(it) }
        adView = view
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Recorded before loadAd, so a rebind in the meantime sees LOADING.
        states[orientation] = AdViewState.LOADING
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                states[orientation] = AdViewState.LOADED
                // Rebinding after the state change lets the frame show the loaded ad.
                rebind(orientation)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // No fill (or any failure): the slot hides.
                states[orientation] = AdViewState.HIDE
                rebind(orientation)
            }
        }
        // Sends a request built with no extra targeting.
        view.loadAd(AdManagerAdRequest.Builder().build())
    }

    /** Lets the hosting frame show or hide the slot for the new state. */
    private fun rebind(orientation: Int) {
        val content = cachedContent ?: return
        // Walks up the parent chain to the nearest frame of that type; when there is none, no
        // rebind happens.
        val frame = generateSequence(parent) { it.parent }.firstOrNull { it is JPBannerAdContentFrame } as? JPBannerAdContentFrame
        frame?.bindContent(content, viewStateForOrientation(orientation))
    }

    /**
     * No state is carried between holders.
     */
    override fun restoreState() = Unit

    override fun saveState() = Unit

    override fun resetRenderingState() {
        // Every orientation reads as UNINITIATED again, or as DISABLED when the flag is off.
        states.clear()
    }

    override fun handleOnResume() {
        adView?.resume()
    }

    override fun handleOnPause() {
        adView?.pause()
    }

    override fun handleOnDestroy() {
        adView?.destroy()
        // Set to null so later pause or resume calls do nothing.
        adView = null
    }

    override fun handleOnRemove() {
        detachFromParent()
    }

    /**
     * This view is never recycled.
     */
    override fun canBeRecycled(): Boolean = false

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ConsentEntryPoint {
        /**
         * Gives this view access to consent management without constructor injection.
         */
        fun consentManagement(): AbstractConsentManagement
    }
}
