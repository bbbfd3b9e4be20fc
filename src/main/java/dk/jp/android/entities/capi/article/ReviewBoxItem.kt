package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * A review box, referenced from the body by an anmeld tag with its id; infoHtml is html.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class ReviewBoxItem (
    var id : Int? = null,
    var ratingType : String? = null,
    var title : String? = null,
    var teaser : String? = null,
    var rating : String? = null,
    var infoHtml : String? = null,
) : Serializable
