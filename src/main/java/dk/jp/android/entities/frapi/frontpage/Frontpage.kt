package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

/**
 * A front page (or section page) as the back end's frontpage map serves it: its metadata and its
 * zones of articles.
 */
@Serializable
data class Frontpage(
    val title: String? = null,
    val metadata: FrontpageMetadata = FrontpageMetadata(null, null, null),
    val zones: List<Zone> = emptyList()
) {
    /** True when no zone holds an article. */
    fun containsNoArticles(): Boolean = zones.all { it.frapiArticles.isNullOrEmpty() }
}
