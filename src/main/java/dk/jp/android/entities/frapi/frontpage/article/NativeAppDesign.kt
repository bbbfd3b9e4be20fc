package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * How the app draws a front-page article: marker label and colours (hex without '#'), teaser.
 */
@Serializable
data class NativeAppDesign(
    val markerDisplayName: String? = null,
    val markerBackgroundColor: String? = null,
    val markerFontColor: String? = null,
    val markerBorderColor: String? = null,
    val titleFontColor: String? = null,
    val nativeAppTeaser: String? = null,
    val mostReadRankColor: String? = null,
    val listSeparatorColor: String? = null,
)
