package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * One size of an image.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class ImageUrl (
    var url : String? = null,
) : Serializable
