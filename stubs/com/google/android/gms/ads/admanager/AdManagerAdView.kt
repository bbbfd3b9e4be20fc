// Stand-in for Google Ad Manager's banner view (not served): holds its ad unit and sizes and stays
// empty (ads never fill): every loadAd answers onAdFailedToLoad with a no-fill error, posted on the
// main looper like the real SDK's callbacks.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class AdManagerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adSizes: Array<AdSize>? = null
    var adListener: AdListener? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var destroyed = false

    /**
     * Makes no request and every call ends in no-fill, whereas the SDK fetches an ad over the
     * network.
     */
    fun loadAd(request: AdManagerAdRequest) {
        if (destroyed) return
        mainHandler.post {
            if (!destroyed) {
                adListener?.onAdFailedToLoad(
                    LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", LoadAdError.MOBILE_ADS_DOMAIN)
                )
            }
        }
    }

    fun resume() {}

    fun pause() {}

    fun destroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
        adListener = null
    }
}
