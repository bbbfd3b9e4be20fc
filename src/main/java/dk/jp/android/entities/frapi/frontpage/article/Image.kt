package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * The list image of a front-page article.
 */
@Serializable
data class Image(
    val caption: String? = null,
    val credit: String? = null,
    val id: String? = null,
    val nativeAppUrls: NativeAppUrls? = null,
)
