package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * Image URLs for the app's lists and the image's aspect ratio (width:height).
 */
@Serializable
data class NativeAppUrls(
    val small: String? = null,
    val thumb: String? = null,
    val aspectWidth: Int? = null,
    val aspectHeight: Int? = null,
)
