package dk.jp.android.entities.jobAds

import dk.jp.android.features.articleList.ArticleListContent
import kotlinx.serialization.Serializable

/**
 * A job ad as the back end lists it: a row of the article lists (title, image, a link to apply)
 * and the id its impression is tracked under.
 */
@Serializable
data class JobAd(
    val title: String? = null,
    val imageUrl: String? = null,
    val url: String? = null,
    val snowplowEventData: String? = null,
) : ArticleListContent()
