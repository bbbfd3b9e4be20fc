package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * Defaults allow Firestore no-argument construction; missing lastModified becomes empty, url null.
 */
@Serializable
@IgnoreExtraProperties
data class ElementsItem(
    var lastModified: String? = "",
    var url: String? = null
)

/** The elements that name an article (a non-blank url), in template order. */
fun validItems(items: List<ElementsItem>): List<ElementsItem> = items.filter { !it.url.isNullOrBlank() }
