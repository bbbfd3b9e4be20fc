// Stand-in for Google Ad Manager's banner view (not served): holds its ad unit and sizes and stays
// empty (ads never fill).
package com.google.android.gms.ads.admanager

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize

class AdManagerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adSizes: Array<AdSize>? = null
}
