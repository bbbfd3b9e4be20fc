/*
 * Holds a template block's banner as decoded from JSON or Firestore, with getters that expose its
 * ad unit paths as ids.
 */
package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * An ad banner of a template block: its ad units (with and without consent) and sizes.
 */
@Serializable
@IgnoreExtraProperties
data class Banner(
    var adUnitPath: String? = null,
    var noConsentAdUnitPath: String? = null,
    var sizes: List<BannerSize>? = null,
) {
    /**
     * Returns adUnitPath unchanged.
     */
    val correctAdUnitId: String?
        get() = adUnitPath

    /**
     * Returns noConsentAdUnitPath unchanged.
     */
    val correctNoConsentAdUnitId: String?
        get() = noConsentAdUnitPath
}
