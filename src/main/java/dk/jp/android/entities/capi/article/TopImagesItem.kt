package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * A top image in its sizes; the one marked primary is shown first.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class TopImagesItem (
    var primary : Boolean = false,
    var imageCaption : String? = null,
    var small : ImageUrl? = null,
    var big : ImageUrl? = null,
    var thumb : ImageUrl? = null,
) : Serializable
