package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * The title of an article for the front page and for the article itself.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class Titles (
    var frontpage : String? = null,
    var default : String? = null,
) : Serializable
