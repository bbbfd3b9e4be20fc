package dk.jp.android.entities.capi.article.publishData

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * An author of an article.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class Author (
    var fullName : String? = null,
) : Serializable
