package dk.jp.android.entities.capi.searchResults

import kotlinx.serialization.Serializable

/**
 * One page of search hits: the number of hits in all, the token (URL) of the next page (null on
 * the last page) and this page's hits.
 */
@Serializable
data class SearchResults(
    val numFound: Int? = null,
    val next: String? = null,
    val searchDocs: List<SearchDocsItem>? = null,
)
