/*
 * Keeps a search screen's state in StateFlows: the result rows, a teaser text, the name of the
 * list state and the URL of the next page. handleSearchQuery runs the first search and replaces
 * the rows. getMoreResults fetches the next page and appends it. Both call BffService on the IO
 * dispatcher and raise searchInProgress, which canLoadMore reads. Rows with marker titles stand
 * for loading, no connection and end of results, and are added or stripped around each fetch.
 */
package dk.jp.android.features.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import connectivity.ConnectivityUtils
import di.BffService
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.searchResults.SearchDocsItem
import dk.jp.android.features.shared.StatefullRecyclerView
import dk.jp.common.JPLog
import dk.jp.android.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.logTag

class SearchViewModel(
    private val bffService: BffService,
) : ViewModel() {
    /**
     * Written from IO coroutines and read by canLoadMore from the caller's thread; the atomic
     * keeps the flag visible across threads.
     */
    private val searchInProgress = AtomicBoolean(false)

    /**
     * Holds the next page URL from the response's next field. Null means no further page, which
     * blocks canLoadMore and lets VIEW_NO_MORE be added.
     */
    private val query = MutableStateFlow<String?>(null)
    private val searchResults =
        MutableStateFlow<List<SearchDocsItem>>(listOf())
    private val searchTeaser: MutableStateFlow<String?> =
        MutableStateFlow(JpApplication.instance.getString(R.string.search_teaser))
    /**
     * Holds the enum's name rather than the enum, starting as EMPTY.
     */
    private val searchState =
        MutableStateFlow(StatefullRecyclerView.State.EMPTY.name)

    /**
     * Publishes only when a placeholder was removed; otherwise the flow is left as it is.
     */
    fun handleStopLoading() {
        val currentResults = searchResults.value.toMutableList()
        if (containsPlaceholder(currentResults)) {
            searchResults.value = currentResults
        }
    }

    fun onConnectivityChanged(connected: Boolean) {
        val isConnected = ConnectivityUtils.isConnected()
        // Loads the next page only when the caller reports a connection, no fetch is running, a
        // next URL exists and ConnectivityUtils also reports a connection.
        if (connected && canLoadMore() && isConnected) {
            query.value?.let { getMoreResults(it) }
        } else if (connected && canLoadMore() && !isConnected) {
            // Swaps any earlier placeholder for one NO_CONNECTION row. Adding the loading row
            // strips older placeholders, handleStopLoading then removes that loading row, and the
            // marker is appended as offline.
            addLoadingMoreItem()
            handleStopLoading()
            addNoMoreResultsItem(isConnected)
            searchInProgress.set(false)
        }
    }

    // Removes the placeholder items and returns whether any were removed.
    private fun containsPlaceholder(results: MutableList<SearchDocsItem>): Boolean {
        // Matches by title through PlaceholderFilter.
        return results.removeAll(PlaceholderFilter)
    }

    fun setSearchResults(
        searchDocsItems: List<SearchDocsItem>,
        shouldAddToExisting: Boolean = false,
    ) {
        // Example: rows [A, B, loading] with shouldAddToExisting true and input [C] become [A, B,
        // C]; with false they become [C].
        val newResults = searchResults.value.toMutableList()
        if (!shouldAddToExisting) {
            newResults.clear()
        }
        containsPlaceholder(newResults)
        newResults.addAll(searchDocsItems)

        // Set at once (not in a launched emit), so an end marker added right after builds on these rows.
        searchResults.value = newResults
        // Every row change shows the list as NORMAL and clears the teaser.
        viewModelScope.launch(Dispatchers.Default) {
            changeSearchState(StatefullRecyclerView.State.NORMAL, null)
        }
    }

    fun changeSearchState(newState: StatefullRecyclerView.State, newTeaser: String?) {
        viewModelScope.launch(Dispatchers.Default) {
            // The teaser is emitted before the state, so a collector reacting to the state finds
            // its teaser already set; null clears it.
            searchTeaser.emit(newTeaser)
            searchState.emit(newState.name)
        }
    }

    fun getMoreResults(searchUrl: String) {
        viewModelScope.launch(Dispatchers.IO) {
            searchInProgress.set(true)
            // Shows a loading row at the end while the page loads.
            addLoadingMoreItem()

            val searchResult = bffService.search(searchUrl, true)

            if (searchResult.data != null) {
                searchResult.data.searchDocs?.let {
                    // Drops the loading row before the page is appended.
                    handleStopLoading()
                    setSearchResults(it, true)
                }

                // Stored before the end-marker check, because addNoMoreResultsItem reads query.
                query.emit(searchResult.data.next)

                addNoMoreResultsItem(true)
                searchInProgress.set(false)
            } else {
                JPLog.logException(this@SearchViewModel.logTag(), "Error getting more results", searchResult.error)
                searchInProgress.set(false)
                handleStopLoading()
                // After a failure, an offline device gets NO_CONNECTION, and an online one gets
                // VIEW_NO_MORE only if no next URL is set.
                addNoMoreResultsItem(ConnectivityUtils.isConnected())
            }
        }
    }

    fun canLoadMore(): Boolean {
        val canLoad = !searchInProgress.get() && query.value != null
        return canLoad
    }

    fun getSearchResults(): StateFlow<List<SearchDocsItem>> = searchResults
    fun getSearchTeaser(): StateFlow<String?> = searchTeaser
    fun getSearchState(): StateFlow<String> = searchState

    fun addLoadingMoreItem() {
        setSearchResults(mutableListOf(SearchDocsItem(title = "VIEW_LOADING_MORE")), true)
    }

    fun addNoMoreResultsItem(isConnected: Boolean) {
        val currentSearchResults = searchResults.value.toMutableList()

        // Example: a null query while connected gives VIEW_NO_MORE, and offline gives
        // NO_CONNECTION whatever the query. Connected with a next URL adds nothing, since more can
        // still load.
        val newItem =
            when {
                query.value == null && isConnected ->
                    SearchDocsItem(title = "VIEW_NO_MORE")
                !isConnected ->
                    SearchDocsItem(title = "NO_CONNECTION")
                else -> null
            }

        if (newItem != null && currentSearchResults.add(newItem)) {
            searchResults.value = currentSearchResults
        }
    }

    fun handleSearchQuery(query: String) {
        // LOADING is requested before the search starts, in its own coroutine.
        changeSearchState(StatefullRecyclerView.State.LOADING, null)

        viewModelScope.launch(Dispatchers.IO) {
            searchInProgress.set(true)

            val searchResult = bffService.search(query)

            if (searchResult.data != null) {
                // Zero hits show EMPTY with a teaser naming the query.
                if (searchResult.data.numFound == 0) {
                    val teaser = JpApplication.instance
                        .getString(R.string.search_no_results_for, query)
                    changeSearchState(StatefullRecyclerView.State.EMPTY, teaser)
                } else {
                    searchResult.data.searchDocs?.let { setSearchResults(it) }
                }

                this@SearchViewModel.query.emit(searchResult.data.next)

                // The end marker is added only after hits, so an empty result shows only the EMPTY
                // state.
                if (searchResult.data.numFound != 0) {
                    addNoMoreResultsItem(true)
                }

                searchInProgress.set(false)
            } else {
                JPLog.logException(this@SearchViewModel.logTag(), "Error handling search result", searchResult.error)
                val teaser = JpApplication.instance
                    .getString(R.string.search_general_error)
                // A failed first search shows ERROR with the general error teaser.
                changeSearchState(StatefullRecyclerView.State.ERROR, teaser)
                searchInProgress.set(false)
            }
        }
    }

    /**
     * Predicate for removeAll that matches the loading and no-connection markers by title;
     * VIEW_NO_MORE is not matched.
     */
    private object PlaceholderFilter : (SearchDocsItem) -> Boolean {
        override operator fun invoke(result: SearchDocsItem): Boolean {
            return result.title == "VIEW_LOADING_MORE" || result.title == "NO_CONNECTION"
        }
    }
}
