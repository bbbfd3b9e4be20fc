package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * Section and colour data of an article; absent fields default to null.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class ArticleMetadata (
    var sectionDisplayName : String? = null,
    var color : String? = null,
) : Serializable
