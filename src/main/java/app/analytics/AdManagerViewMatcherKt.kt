/*
 * Tells whether an ad view already shows the chosen ad unit with exactly these sizes.
 */
package app.analytics

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView

fun AdManagerAdView?.isSameAdUnit(
    chosenAdUnitId: String,
    googleAdSizes: Set<AdSize>,
) = this != null && try {
    // If reading the ad unit id throws, the id counts as missing and the result is false.
    adUnitId
} catch (e: Exception) {
    null
}.run {
    (this != null && this == chosenAdUnitId && adSizes.contentEquals(googleAdSizes.toTypedArray()))
}
