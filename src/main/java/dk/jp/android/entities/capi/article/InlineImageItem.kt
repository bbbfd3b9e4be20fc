package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * An image in the body, referenced by an img tag with src inline-image://id.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class InlineImageItem (
    var id : String? = null,
    var imageCaption : String? = null,
    var small : ImageUrl? = null,
    var big : ImageUrl? = null,
) : Serializable
