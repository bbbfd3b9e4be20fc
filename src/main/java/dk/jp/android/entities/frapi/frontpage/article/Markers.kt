package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * Flags of a front-page article. The lists read breakingNews, contentSourceFinans,
 * contentSourceImpact, liveBlog and locked; the other flags are carried as received.
 */
@Serializable
data class Markers(
    val advertorial: Boolean? = null,
    val breakingNews: Boolean? = null,
    val commercial: Boolean? = null,
    val contentSourceExternal: Boolean? = null,
    val contentSourceFinans: Boolean? = null,
    val contentSourceImpact: Boolean? = null,
    val contentSourceWatch: Boolean? = null,
    val debate: Boolean? = null,
    val editorial: Boolean? = null,
    val liveBlog: Boolean? = null,
    val locked: Boolean? = null,
    val newsletter: Boolean? = null,
    val opinion: Boolean? = null,
    val paid: Boolean? = null,
    val podcast: Boolean? = null,
    val premium: Boolean? = null,
    val review: Boolean? = null,
    val sponsored: Boolean? = null,
    val updated: Boolean? = null,
    val video: Boolean? = null,
    val watch: Boolean? = null,
)
