/*
 * Carries an article's authors, publish info and published time, raw and formatted, all optional
 * and null when absent.
 */
package dk.jp.android.entities.capi.article

import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.entities.capi.article.publishData.Author
import java.io.Serializable

/**
 * Firestore mapping ignores document fields that have no matching property here.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class PublishData (

    var authors : List<Author>? = null,
    var publishInfo : String? = null,
    var publishedTime : String? = null,
    var publishedTimeFormatted : String? = null,
) : Serializable
