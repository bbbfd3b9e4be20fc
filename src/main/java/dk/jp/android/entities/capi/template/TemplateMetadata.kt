package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * The colour and section id of a list template; absent fields default to null.
 */
@Serializable
@IgnoreExtraProperties
data class TemplateMetadata(
    var color: String? = null,
    var sectionId: Int? = null,
)
