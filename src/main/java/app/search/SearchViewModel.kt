/*
 * Runs a paged search and exposes the result rows, a teaser message and a list state to the screen
 * as state flows. search fetches the first page and replaces the rows; onScrolledNearEnd fetches
 * later pages with the stored next-page token and appends them. Marker items with special titles
 * act as footers: a loading row is appended while a page loads, then removed and replaced by a
 * no-more or no-connection row. The loading flag and the token gate paging, since hasMorePages is
 * false while loading is set or when no token is stored.
 */
package app.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import app.analytics.getClassSimpleName
import app.articles2.BffService
import dk.jp.android.R.string as StringResources

import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.searchResults.SearchDocsItem
import dk.jp.android.features.shared.StatefullRecyclerView
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import java.util.concurrent.atomic.AtomicBoolean

@HiltViewModel
class SearchViewModel @Inject constructor(private val searchService: BffService) : ViewModel() {

    /**
     * Set while a fetch runs; hasMorePages reads it to hold back further page loads.
     */
    private val loading = AtomicBoolean(false)

    /**
     * Holds the next-page token from the last successful response; null means there is no further
     * page.
     */
    private val nextPageToken = MutableStateFlow<String?>(null)

    private val results = MutableStateFlow<List<SearchDocsItem>>(emptyList())
    val resultsFlow: StateFlow<List<SearchDocsItem>> get() = results

    private val teaserText = MutableStateFlow<String?>(JpApplication.instance.getString(StringResources.search_teaser))
    val teaserFlow: StateFlow<String?> get() = teaserText

    private val status = MutableStateFlow(StatefullRecyclerView.State.EMPTY.name)
    val statusFlow: StateFlow<String> get() = status

    // Publishes the results again only if footer items had to be removed
    fun publishCurrentResults() {
        val copy = results.value.toMutableList()
        if (removeFooters(copy)) {
            results.value = copy
        }
    }


    /**
     * Loads only when the list is scrolled near its end and the monitor reports a connection. Near
     * the end but offline, the sequence ends with a NO_CONNECTION footer and loading cleared, so a
     * later scroll can retry.
     */
    fun onScrolledNearEnd(isNearEnd: Boolean) {
        val noInternet = !NetworkConnectivityMonitor.isConnected()
        // Example: near the end, not loading, a token stored and connected fetches the next page.
        // Offline, the footer sequence below runs. In every other case nothing happens.
        if (isNearEnd && hasMorePages() && !noInternet) {
            nextPageToken.value?.let { loadNextPage(it) }
        } else if (isNearEnd && hasMorePages() && noInternet) {
            // The loading row is added and then stripped at once, which leaves the rows free of
            // footers before the no-connection footer is appended.
            showLoadingFooter()
            publishCurrentResults()
            showFooter(false)
            loading.set(false)
        }

    }

    // Removes loading and no-connection items; returns true if any were removed
    fun removeFooters(list: MutableList<SearchDocsItem>): Boolean {
        return list.removeAll { result ->
            result.title == "VIEW_LOADING_MORE" || result.title == "NO_CONNECTION"
        }
    }

    /**
     * With morePages false, the existing rows are dropped so that a new search replaces the list.
     * With true, footers are stripped and newResults are appended. Example: [A, B, loading] plus
     * [C] with morePages true gives [A, B, C].
     */
    fun applyResults(newResults: List<SearchDocsItem>, morePages: Boolean = false) {
        val copy = results.value.toMutableList()
        if (!morePages) copy.clear()

        removeFooters(copy)

        copy.addAll(newResults)
        // Set at once (not in a launched emit), so a footer added right after builds on these rows.
        results.value = copy
        // Runs on every call, including the loading-row append made by showLoadingFooter, and also
        // clears the teaser.
        viewModelScope.launch(Dispatchers.Main) {
            setState(StatefullRecyclerView.State.NORMAL, null)
        }
    }

    private fun setState(newState: StatefullRecyclerView.State, teaser: String?) {
        // Emits on the main dispatcher, updating the teaser before the status.
        viewModelScope.launch(Dispatchers.Main) {
            this@SearchViewModel.teaserText.emit(teaser)
            this@SearchViewModel.status.emit(newState.name)
        }
    }

    fun loadNextPage(nextToken: String) {
        viewModelScope.launch(Dispatchers.IO) {
            loading.set(true)
            // The loading row goes in before the request, so the list shows progress while the
            // request runs.
            showLoadingFooter()
            val result = searchService.fetchSearchResults(nextToken, true)
            val response = result.value
            if (response != null){
                response.searchDocs?.let {
                    publishCurrentResults()
                    applyResults(it, true)
                }
                // A null token ends paging, and showFooter(true) then appends the no-more footer.
                nextPageToken.emit(response.next)
                showFooter(true)
                loading.set(false)
            }
            else {
                JPLog.logError(this@SearchViewModel.getClassSimpleName(), "Error getting more results", result.error)
                loading.set(false)
                publishCurrentResults()
                // The token is left unchanged, so a failure while connected adds no footer and a
                // later scroll can retry; offline adds the no-connection footer.
                showFooter(NetworkConnectivityMonitor.isConnected())
            }

        }
    }

    fun hasMorePages() = !loading.get() && nextPageToken.value != null

    /**
     * Appends a single marker row through applyResults, which first strips any earlier loading or
     * no-connection row.
     */
    fun showLoadingFooter() = applyResults(mutableListOf(SearchDocsItem(title = "VIEW_LOADING_MORE")), true)

    private fun showFooter(succeeded: Boolean) {
        val copy = results.value.toMutableList()
        var footer: SearchDocsItem? = null
        // Example: a null token with success gives VIEW_NO_MORE, success with a token left gives
        // no footer, and failure gives NO_CONNECTION whatever the token is.
        when{
            (nextPageToken.value == null && succeeded) -> {
                footer = SearchDocsItem(title = "VIEW_NO_MORE")
            }
            !succeeded -> {
                footer = SearchDocsItem(title = "NO_CONNECTION")
            }
        }
        // Rows are republished only when a footer was chosen.
        if (footer != null && copy.add(footer)) {
            results.value = copy
        }
    }

    fun search(query: String) {
        // Blank queries are ignored without touching the state or the rows.
        if (query.isBlank()) return
        setState(StatefullRecyclerView.State.LOADING, null)
        viewModelScope.launch(Dispatchers.IO){
            loading.set(true)
            val result = searchService.fetchSearchResults(query)
            val response = result.value
            if (response == null) {
                JPLog.logError(this@SearchViewModel.getClassSimpleName(), "Error handling search result", result.error)
                // On a failed request the list goes to ERROR with a general error teaser, and the
                // stored token is left as it was.
                setState(StatefullRecyclerView.State.ERROR, JpApplication.instance.getString(StringResources.search_general_error))
                loading.set(false)
            }
            else {
                when{
                    response.numFound == 0 -> {
                        setState(
                            StatefullRecyclerView.State.EMPTY, JpApplication.instance.getString(
                                StringResources.search_no_results_for,
                                query
                            )
                        )
                    }
                    else -> {
                        // If searchDocs is null, the rows and state stay unchanged, but the token
                        // below is still stored.
                        response.searchDocs?.let {
                            applyResults(it)
                        }
                    }
                }
                nextPageToken.emit(response.next)
                if (response.numFound != 0) showFooter(true)
                loading.set(false)
            }
        }
    }

}
