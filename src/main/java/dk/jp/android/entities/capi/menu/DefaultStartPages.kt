/*
 * Serializable holder of two optional strings, unauthorized and authorized, each defaulting to
 * empty rather than null.
 */
package dk.jp.android.entities.capi.menu

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

@Serializable
@IgnoreExtraProperties
data class DefaultStartPages(
    var unauthorized: String? = "",
    var authorized: String? = "",
)
