/*
 * Holds a service page's numeric and string ids and optional body text, and can be stored through
 * Firestore, kotlinx serialization and Java serialization.
 */
package dk.jp.android.entities.capi.servicePage

import app.articles2.ArticleIdentifiable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.entities.WhenSavedFromBFFInterface
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@IgnoreExtraProperties
@Serializable
data class ServicePage(
    @get:Exclude override var id: Int=0,
    @Transient @get:Exclude  override var idString: String="",
    var bodyText:String?=null,
) : ArticleIdentifiable, WhenSavedFromBFFInterface, java.io.Serializable {
    /**
     * Declared in the class body, so it is left out of the generated equals, hashCode, copy and
     * toString.
     */
    override var whenSavedFromBFF: Long? = null
}
