package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * A fact box, referenced from the body by a fakta tag with its id; text is html.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class FactBoxItem (
    var id : Int? = null,
    var text : String = "",
    var header : String? = null,
    var factBoxType : String? = null,
    var expand : Boolean? = null,
) : Serializable
