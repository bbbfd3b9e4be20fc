package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * A quote box, referenced from the body by a citat tag with its id.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class QuoteBoxesItem (
    var id : Int? = null,
    var text : String? = null,
    var source : String? = null,
) : Serializable
