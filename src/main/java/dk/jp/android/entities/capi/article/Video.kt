package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * The top video of an article.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class Video (
    var iPhoneUrl : String? = null,
) : Serializable
