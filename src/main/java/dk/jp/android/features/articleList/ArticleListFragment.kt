/*
 * Hosts the section article list. selectSection records a section and keeps its URL in the
 * arguments. showSection updates the activity toolbar and asks the activity-scoped view model to
 * load that URL. While started, the view collects the view model's list state and binds successful
 * data into the adapter. The adapter's load, clear and release calls follow the fragment's resume,
 * view destruction and destruction. Pull-to-refresh goes through the activity's online refresh.
 * The spinner stops when that refresh returns or when a success or error state arrives.
 */
package dk.jp.android.features.articleList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.JpTracking
import app.articles.binding.ArticleListAdapter
import app.articles.binding.SectionChangeType
import app.articles2.Resource
import app.sync.FetchMode
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.R
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.shared.BaseFragment
import javax.inject.Inject
import kotlinx.coroutines.launch
import stickyheader.StickyHeaderDecoration

/**
 * The list screen: shows the selected section (the front page by default) as the article list,
 * with pull-to-refresh. The activity selects sections on it; the view model loads them.
 */
@AndroidEntryPoint(BaseFragment::class)
class ArticleListFragment : Hilt_ArticleListFragment() {

    /**
     * Field-injected. trackPageView checks that it is initialized before using it.
     */
    @Inject
    lateinit var tracking: JpTracking

    /**
     * Scoped to the activity, so every fragment of that activity shares one view model and its
     * state.
     */
    private val viewModel: ArticleListViewModel by activityViewModels()

    /**
     * Created with the fragment, so it outlives each view and is released only in onDestroy.
     */
    private val adapter = ArticleListAdapter()

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Null until selectSection runs; the URL then comes from the arguments or from the default.
     */
    private var section: SectionsItem? = null

    /**
     * A STANDARD change to the section already shown does nothing; FORCE_EVEN_IF_SAME loads it
     * again. Before the view exists the section is only remembered and loaded on creation.
     */
    fun selectSection(section: SectionsItem, sectionChangeType: SectionChangeType) {
        // Sections are compared by URL with fallback, so two different items with equal URLs count
        // as the same section.
        if (sectionChangeType == SectionChangeType.STANDARD &&
            this.section?.getUrlWithFallback() == section.getUrlWithFallback()
        ) {
            return
        }
        this.section = section
        // The URL is kept in the arguments so a recreated fragment shows the same section.
        arguments?.putString(SECTION_URL_KEY, section.getUrlWithFallback())
            ?: run { arguments = Bundle().apply { putString(SECTION_URL_KEY, section.getUrlWithFallback()) } }
        // Without a view, onViewCreated calls showSection later for the remembered section.
        if (view != null) {
            showSection()
        }
    }

    /**
     * Order of lookup: the selected section, then the URL saved in the arguments, then the view
     * model's default.
     */
    fun getCurrentSectionUrl(): String =
        section?.getUrlWithFallback() ?: arguments?.getString(SECTION_URL_KEY) ?: ArticleListViewModel.defaultUrl()

    fun isHomeSection(): Boolean = ArticleListViewModel.isFrontpageSection(getCurrentSectionUrl())

    fun trackPageView() {
        // Skips tracking rather than failing when injection has not happened yet.
        if (::tracking.isInitialized) {
            tracking.trackScreenView(getCurrentSectionUrl())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_article_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.article_list_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(StickyHeaderDecoration(adapter))

        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.article_list_swipe_refresh)
        swipeRefreshLayout = swipeRefresh
        swipeRefresh.setOnRefreshListener {
            // Launched in the view's scope, so the refresh is cancelled with the view.
            viewLifecycleOwner.lifecycleScope.launch {
                getArticleListActivity()?.refreshData(FetchMode.ONLINE)
                // Cleared once the refresh returns, even if no new state arrives.
                swipeRefresh.isRefreshing = false
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and begins again each time the view is started.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.articleListState.collect { result ->
                    when (result.status) {
                        Resource.ResourceStatus.SUCCESS -> {
                            swipeRefresh.isRefreshing = false
                            // Null data leaves the previous list on screen.
                            result.data?.let { adapter.bind(context, it.articleListContentMap) }
                        }
                        Resource.ResourceStatus.ERROR -> swipeRefresh.isRefreshing = false
                        // The spinner is left as it is while loading.
                        Resource.ResourceStatus.LOADING -> Unit
                    }
                }
            }
        }
        // Loads the section remembered before the view existed, or the default URL when none was
        // selected.
        showSection()
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, after the adapter was bound in an earlier view pass.
        adapter.load()
        trackPageView()
    }

    override fun onDestroyView() {
        // Cleared before the superclass call, while the view still exists.
        adapter.clear()
        swipeRefreshLayout = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        adapter.release()
        super.onDestroy()
    }

    private fun showSection() {
        // With no section selected, the toolbar gets a null title and a null type.
        val title = section?.getDisplayTitle(requireContext())
        getArticleListActivity()?.updateToolbar(title, isHomeSection(), section?.type)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loadContent(getCurrentSectionUrl(), true)
        }
    }

    private companion object {
        /**
         * Argument key holding the current section URL.
         */
        const val SECTION_URL_KEY = "SECTION_URL_KEY"
    }
}
