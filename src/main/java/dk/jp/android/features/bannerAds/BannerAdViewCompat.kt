package dk.jp.android.features.bannerAds

import android.content.Context
import android.util.AttributeSet
import com.appnexus.opensdk.BannerAdView
import fi.findActivity

// Uses the hosting activity as the ad's context when one can be found
class BannerAdViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BannerAdView(context.findActivity() ?: context, attrs, defStyleAttr)
