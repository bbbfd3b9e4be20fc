/*
 * Carries a banner's optional width and height as strings; unknown Firestore fields are ignored.
 */
package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

@Serializable
@IgnoreExtraProperties
data class BannerSize(
    val width: String? = null,
    val height: String? = null,
)
