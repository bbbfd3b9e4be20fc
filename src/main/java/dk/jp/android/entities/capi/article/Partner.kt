/*
 * Holds three optional partner strings, each null by default, so Firestore mapping, kotlinx
 * serialization and Java serialization can all build it without arguments.
 */
package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class Partner (
    var imageUrl : String? = null,
    var partnerText : String? = null,
    var frontpageImageUrl : String? = null,
) : Serializable {

}
