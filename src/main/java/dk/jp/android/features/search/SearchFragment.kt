/*
 * Shows search results in a RecyclerView that is fed by a SearchViewModel, which it reads from the
 * hosting activity through a reference that may be empty. The toolbar's search view is made
 * visible and focused when the view is created and again on resume, and it is hidden on pause. The
 * query listener and the scroll listener are attached on resume and start, and detached on stop. A
 * submitted query either opens an article directly, when it has the ID form, or starts a search.
 * The list's scroll position is saved into layoutState on stop and restored on the next
 * onCreateView.
 */
package dk.jp.android.features.search

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.databinding.SearchBinding
import dk.jp.android.entities.LastTracked
import dk.jp.common.JPLog
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import dk.jp.android.R
import app.search.SearchResultsAdapter
import app.search.SearchViewModel
import app.analytics.JpTracking
import app.analytics.getArticleListActivity
import app.analytics.getClassSimpleName
import app.analytics.nonBlankOrNull

/**
 * SearchFragment is the fragment containing the search view. It has the RecyclerView displaying
 * all the search results of the SearchViewModel.
 */
@AndroidEntryPoint(BaseFragment::class)
class SearchFragment : Hilt_SearchFragment() {

    /**
     * Field injection; trackScreen checks isInitialized before using this.
     */
    @Inject
    lateinit var jpTracking: JpTracking
    /**
     * Non-null only between onCreateView and onDestroyView, so every later use goes through safe
     * calls and does nothing outside that window.
     */
    private var binding: SearchBinding? = null
    /**
     * How many positions ahead of the first visible item count as near the end (see the example in
     * onScrolled).
     */
    private val requiredScrollsForNextPageLoad: Int = 5
    /**
     * Kept across view recreations and reattached in each onCreateView; onDestroyView only
     * detaches it.
     */
    private var adapter: SearchResultsAdapter = SearchResultsAdapter()
    /**
     * Bundle.EMPTY means nothing has been saved yet. After the first onStop this holds a new
     * Bundle that may lack the key, and the restore step then finds no state and skips it.
     */
    private var layoutState: Bundle = Bundle.EMPTY
    /**
     * Hash and time of the last tracked screen view, which shouldTrack compares against.
     */
    private val lastTracked = MutableStateFlow(LastTracked(null, null))
    /**
     * Starts true; showSearchView compares it with its argument and sets it to false when they
     * match.
     */
    private val focusRequested = AtomicBoolean(true)

    /**
     * A listener that tells the SearchViewModel while scrolling down whether the end of the
     * recycler view is reached or not too far below.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Upward scrolls never report, so the view model keeps its last near-end flag until a
            // downward scroll.
            if (dy < 0) {
                return
            }

            val layoutManager: RecyclerView.LayoutManager? = binding?.recyclerView?.layoutManager
            val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return

            val itemCount = linearLayoutManager.itemCount
            val firstVisibleItemIndex = linearLayoutManager.findFirstVisibleItemPosition()

            // Example: with 20 items and first visible index 15, 15 + 5 = 20 >= 20 gives true; at
            // index 14 it gives 19 and false.
            val maxIndexToLoadMoreData = firstVisibleItemIndex + requiredScrollsForNextPageLoad
            val isWithinWindow = maxIndexToLoadMoreData >= itemCount

            val viewModel = getViewModel() ?: return
            // Both true and false are passed on; the view model decides whether to load the next
            // page.
            viewModel.onScrolledNearEnd(isWithinWindow)
        }
    }

    /**
     * Tracks the screen only when shouldTrack allows it for this hash at the current wall-clock
     * time, then records the hash and time for the next check.
     */
    private fun trackScreen(currentTrackedHash: Int) {
        val now = System.currentTimeMillis().toDuration(DurationUnit.MILLISECONDS)
        if (lastTracked.value.shouldTrack(currentTrackedHash, now) && ::jpTracking.isInitialized) {
            jpTracking.trackScreen(getClassSimpleName())
            lastTracked.value = LastTracked(currentTrackedHash, now)
        }
    }

    /**
     * Runs in a coroutine on Main, so the listener changes after this call returns. Passing false
     * sets a null listener, which removes query handling.
     */
    fun setQueryListenerEnabled(enabled: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                getArticleListActivity()?.toolbarBinding?.searchView?.apply {
                    setOnQueryTextListener(
                        if (enabled) {
                            object : SearchView.OnQueryTextListener {
                                /**
                                 * Typing is consumed without a live search; searches run only on
                                 * submit.
                                 */
                                override fun onQueryTextChange(query: String?): Boolean {
                                    return true
                                }

                                override fun onQueryTextSubmit(query: String?): Boolean {
                                    // Null or blank submits are consumed and do nothing.
                                    val nonBlankQuery = query?.nonBlankOrNull() ?: return true

                                    try {
                                        val articleId = parseArticleId(nonBlankQuery)
                                        getArticleListActivity()?.let { articleListActivity ->
                                            if (articleId != null) {
                                                articleListActivity.openArticle(articleId.toString())
                                            } else {
                                                val viewModel = articleListActivity.searchViewModelReference().get()
                                                viewModel?.search(nonBlankQuery)
                                                articleListActivity.toolbarBinding?.searchView?.let { searchView ->
                                                    articleListActivity.hideKeyboard(searchView)
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Failures while opening or searching are logged, and the
                                        // submit still reports itself as handled.
                                        JPLog.logException(Firebase.crashlytics, this@SearchFragment.getClassSimpleName(), e.fillInStackTrace())
                                    }
                                    return true
                                }
                            }
                        } else {
                            null
                        },
                    )
                }
            } catch (e: Exception) {
                JPLog.logException(Firebase.crashlytics, this@SearchFragment.getClassSimpleName(), e.fillInStackTrace())
            }
        }
    }

    /**
     * The whole string must be ID: followed by 5 to 15 digits, in any case. For example,
     * "id:12345" gives 12345, and "ID:1234" or "ID:12345 x" give null. Ten or more digits can
     * overflow Int, so toInt throws; that is caught and logged, and null is returned.
     */
    fun parseArticleId(rawQuery: String): Int? {
        if (rawQuery.isBlank()) {
            return null
        }

        return try {
            val regex = Regex("^ID:(\\d{5,15})$", RegexOption.IGNORE_CASE)
            regex.find(rawQuery)
                ?.destructured
                ?.let { (articleId) -> articleId.toInt() }
        } catch (e: Exception) {
            JPLog.logException(
                Firebase.crashlytics,
                getClassSimpleName(),
                e.fillInStackTrace(),
                "Error parsing article id from search query: $rawQuery",
            )
            null
        }
    }

    fun getFocusRequested(): AtomicBoolean {
        return focusRequested
    }

    /**
     * Reads the adapter from the RecyclerView rather than the field, so it is null once the view
     * is destroyed.
     */
    fun getAdapter(): SearchResultsAdapter? {
        return binding?.recyclerView?.adapter as? SearchResultsAdapter
    }

    /**
     * Null when there is no activity or no search view model.
     */
    fun getViewModel(): SearchViewModel? = getArticleListActivity()?.searchViewModelReference()?.get()

    fun showSearchView(shouldFocus: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val toolbarBinding = getArticleListActivity()?.toolbarBinding ?: return@launch

                // Swaps the toolbar content for the search view.
                toolbarBinding.searchView.visibility = View.VISIBLE
                toolbarBinding.toolbarContent.visibility = View.GONE

                // The keyboard is shown only when the flag equals shouldFocus, and the flag is
                // left false. Example: with the flag true, showSearchView(true) opens the
                // keyboard; a later showSearchView(false) finds false and matches too.
                if (getFocusRequested().compareAndSet(shouldFocus, false)) {
                    getArticleListActivity()?.showKeyboard(toolbarBinding.searchView.rootView)
                    toolbarBinding.searchView.rootView.requestFocus()
                } else {
                    // Otherwise the fragment's own root takes focus.
                    view?.requestFocus()
                }
            } catch (e: Exception) {
                JPLog.logException(Firebase.crashlytics, this@SearchFragment.getClassSimpleName(), e.fillInStackTrace())
            }
        }
    }

    // region Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = SearchBinding.inflate(inflater, container, false)
        this.binding = binding
        val activity = getArticleListActivity()
        if (activity != null) {
            lifecycleScope.launch(Dispatchers.Main) {
                // Launched, so it runs after onCreateView has returned.
                activity.resetState(searchViewModel = null)
                activity.setDividerColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            }

            // onStop puts back the activity's stored softInputMode.
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }

        binding.recyclerView.adapter = adapter

        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        // Handed over as weak references to the binding's views.
        binding.recyclerView.setEmptyView(WeakReference(binding.emptyView))
        binding.recyclerView.setLoadingView(WeakReference(binding.loadingView))

        // A failure here leaves orientation null, which selects VERTICAL below.
        val orientation = try {
            // If reading the orientation fails, orientation is null and the decoration falls back
            // to VERTICAL.
            resources.configuration.orientation
        } catch (
            @Suppress("TooGenericExceptionCaught") exception: Exception,
        ) {
            JPLog.logException(Firebase.crashlytics, getClassSimpleName(), exception.fillInStackTrace(), "")
            null
        }

        // HORIZONTAL in landscape, VERTICAL otherwise
        val decorationOrientation =
            if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                DividerItemDecoration.HORIZONTAL
            } else {
                DividerItemDecoration.VERTICAL
            }
        // If the decoration cannot be built, the list is shown without dividers.
        val itemDecoration = try {
            DividerItemDecoration(binding.recyclerView.context, decorationOrientation)
        } catch (
            @Suppress("TooGenericExceptionCaught") exception: Exception,
        ) {
            JPLog.logException(Firebase.crashlytics, getClassSimpleName(), exception.fillInStackTrace(), "")
            null
        }

        if (itemDecoration != null) {
            binding.recyclerView.addItemDecoration(itemDecoration)
        }

        if (layoutState != Bundle.EMPTY) {
            val key = "LAYOUT_MANAGER_STATE_KEY"
            // API 33 and newer use the typed getParcelable; older versions use the deprecated
            // untyped one.
            val state = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                layoutState.getParcelable(key, Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                layoutState.getParcelable(key)
            }

            if (state != null) {
                binding.recyclerView.layoutManager?.onRestoreInstanceState(state)
            }
        }

        // Collect Flows
        val viewModel = getViewModel()
        // Without a view model nothing is collected, so the list keeps only what the adapter
        // already has.
        if (viewModel == null) {
            JPLog.logException(Firebase.crashlytics, tag, IllegalStateException("The SearchViewModel is null"))
        } else {
            viewLifecycleOwner.lifecycleScope.launch {
                // The collectors run only while the view is at least STARTED, are cancelled on
                // stop and are relaunched on the next start.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    launch {
                        viewModel.resultsFlow.collect { results ->
                            launch(Dispatchers.Main) {
                                // The adapter may already be gone if the view was destroyed. The
                                // results' hashCode is the key trackScreen uses to decide on
                                // tracking.
                                getAdapter()?.let { adapter ->
                                    adapter.setResults(results)
                                    trackScreen(results.hashCode())
                                }
                            }
                        }
                    }
                    launch {
                        viewModel.teaserFlow.collect { message ->
                            launch(Dispatchers.Main) {
                                // Uses the binding captured in onCreateView, not the field.
                                binding.recyclerView.setMsg(message)
                            }
                        }
                    }
                    launch {
                        viewModel.statusFlow.collect { stateName ->
                            launch(Dispatchers.Main) {
                                binding.recyclerView.setState(stateName)
                            }
                        }
                    }
                }
            }
        }

        // Show and focus search view
        showSearchView(true)

        return binding.root
    }

    override fun onDestroyView() {
        // Detaching the adapter and layout manager lets the reused adapter drop this view; the
        // binding is then cleared so later calls become no-ops.
        val binding = binding
        if (binding != null) {
            binding.recyclerView.adapter = null
            binding.recyclerView.layoutManager = null
        }

        this.binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        val toolbarBinding = getArticleListActivity()?.toolbarBinding
        // Hidden here and shown again by showSearchView in onResume.
        toolbarBinding?.searchView?.visibility = View.GONE
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Added on every start, as onStop removes it.
        binding?.recyclerView?.addOnScrollListener(scrollListener)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the adapter, re-enables submit handling and shows the search view without
        // forcing focus.
        getAdapter()?.refresh()

        setQueryListenerEnabled(true)

        showSearchView(false)
    }

    override fun onStop() {
        // Detaches the query and scroll listeners, restores the activity's soft input mode and
        // asks the view model for a loading footer.
        setQueryListenerEnabled(false)

        binding?.recyclerView?.removeOnScrollListener(scrollListener)

        val activity = getArticleListActivity()
        if (activity != null) {
            activity.softInputMode?.let { softInputMode ->
                activity.window.setSoftInputMode(softInputMode)
            }

            val viewModel = activity.searchViewModelReference().get()
            viewModel?.showLoadingFooter()
        }
        val state = Bundle()
        // Saved before super.onStop, while the layout manager is still attached, under the same
        // key that onCreateView reads.
        binding?.recyclerView?.layoutManager?.onSaveInstanceState()?.let { state.putParcelable("LAYOUT_MANAGER_STATE_KEY", it) }
        layoutState = state

        super.onStop()
    }
    // endregion Lifecycle
}
