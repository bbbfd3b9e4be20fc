package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

/**
 * Colours (hex without '#') and layout of a front-page zone; absent fields default to null.
 */
@Serializable
data class ZoneMetadata(
    val contentBackgroundColor: String? = null,
    val headerColor: String? = null,
    val contentFontColor: String? = null,
    val headerFontColor: String? = null,
    val displayLayout: ZoneDisplayLayout? = null,
)
