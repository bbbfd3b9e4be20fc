package dk.jp.android.entities.jobAds

import dk.jp.android.features.articleList.ArticleListContent
import kotlinx.serialization.Serializable

/**
 * A job ad as the back end serves it: the list shows its title and image, a tap opens its url, and
 * its impression is tracked once under snowplowEventData.
 */
@Serializable
data class JobAd(
    val title: String? = null,
    val imageUrl: String? = null,
    val url: String? = null,
    val snowplowEventData: String? = null
) : ArticleListContent()
