/*
 * Holds one related article's title, links and lock flag, decoded from JSON or Firestore and
 * passed along as java.io.Serializable.
 */
package dk.jp.android.entities.capi.article

import app.AuthConstants
import app.analytics.toVisibility
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * A related article as listed under an article.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class ArticleLight (
    var title : String? = null,
    var url : String = "",
    var desktopUrl : String = "",
    var locked : Boolean? = false,
) : Serializable {

    /**
     * As Article.lockedArticleVisibilityOnLists: shown only for locked articles when enabled.
     */
    fun lockedArticleVisibilityOnLists(): Int {
        // A null locked counts as unlocked; the combined boolean is handed to toVisibility for the
        // Int result.
        return (locked == true && AuthConstants.show_article_locked_state_in_article_lists).toVisibility()
    }
}
