/*
 * Shows the user's reading list in a RecyclerView with pull-to-refresh and swipe-to-delete,
 * switching among a progress bar, the list, an empty-list message and a no-access sheet.
 * onCreateView inflates the binding and wires the list. It then collects page results and user
 * access data from the view model while STARTED, and requests page 0 offline-first. Every result,
 * access change and resume goes through renderState. renderState checks sync access first, then
 * either applies the fetch status or asks the view model to load the stored list to pick a layout.
 * The nullable binding field is shared by these paths and cleared in onDestroyView, so deferred
 * coroutines read it through null checks. Screen views are tracked through
 * lastTracked.shouldTrack.
 */
package dk.jp.android.features.articleReadingList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.R
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.databinding.FragmentReadingListBinding
import dk.jp.android.entities.LastTracked
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import app.sync.FetchMode
import javax.inject.Inject
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.readinglist.ArticleReadingListViewModel
import app.readinglist.LoadResult
import app.readinglist.ReadingListAdapter
import app.readinglist.SwipeToDeleteCallback
import app.articles2.Resource
import app.analytics.JpTracking
import app.analytics.getClassSimpleName
import app.analytics.showLoadingWhile
import app.analytics.showNoAccessSheet
import app.analytics.showReadingListEmpty

@AndroidEntryPoint(BaseFragment::class)
class ReadingListFragment : Hilt_ReadingListFragment() {

    /**
     * Injected by Hilt; trackScreen checks isInitialized before using it, so a call before
     * injection skips tracking instead of throwing.
     */
    @Inject
    lateinit var jpTracking: JpTracking
    /**
     * Non-null only between onCreateView and onDestroyView; coroutines on lifecycleScope can
     * outlive the view, which is why later reads go through binding?.let.
     */
    private var binding: FragmentReadingListBinding? = null
    /**
     * Last value seen from userAccessData; it stays null until the first emission, so that first
     * emission never triggers a refetch and only later differing values do.
     */
    private var accessData: UserAccessData? = null
    /**
     * newInstance always stores a non-null string, so this is null only for a fragment built
     * without those arguments; an empty string still counts as a title and updates the toolbar.
     */
    private fun getTitleArgument(): String? = arguments?.getString(TITLE_ARGUMENT_KEY)

    companion object {
        const val TITLE_ARGUMENT_KEY = "title_key"

        fun newInstance(title: String?): ReadingListFragment {
            return ReadingListFragment().also { fragment ->
                fragment.arguments = Bundle().apply {
                    // A null title is stored as an empty string, which still reaches
                    // updateToolbar.
                    putString(TITLE_ARGUMENT_KEY, title ?: "")
                }
            }
        }
    }

    /**
     * Created with the fragment, so it outlives each view; pages accumulate in it through addPage,
     * and onDestroyView detaches it from the old RecyclerView.
     */
    private val adapter = ReadingListAdapter()
    private val viewModel: ArticleReadingListViewModel by viewModels()
    /**
     * Starts with a null hash and null time.
     */
    private val lastTracked = MutableStateFlow(LastTracked(null, null))

    /**
     * Takes the current wall-clock time as a Duration and passes it with the hash to shouldTrack;
     * only after a tracked screen view are that hash and time stored for the next comparison.
     */
    private fun trackScreen(currentTrackedHash: Int) {
        val started = System.currentTimeMillis().toDuration(DurationUnit.MILLISECONDS)
        if (lastTracked.value.shouldTrack(currentTrackedHash, started) && ::jpTracking.isInitialized) {
            // Falls back to the literal name when getClassSimpleName returns null.
            val screenTitle = getClassSimpleName() ?: "ReadingListFragment"
            jpTracking.trackScreenView(screenTitle)
            lastTracked.value = LastTracked(currentTrackedHash, started)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only logs; it runs on the view model's scope off the main thread.
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                this@ReadingListFragment.getClassSimpleName(),
                "Initialising the ${viewModel.getClassSimpleName()}"
            )
        }

        // The also block stores the same binding in the field that renderState and the collectors
        // read later.
        val currentBinding =
            FragmentReadingListBinding.inflate(inflater, container, false).also { binding = it }

        // Show the title in the toolbar
        val title = getTitleArgument()
        if (title != null) {
            // Launching on Dispatchers.Main posts the toolbar change, so it runs after
            // onCreateView returns rather than inside it.
            getArticleListActivity()?.let { act ->
                act.lifecycleScope.launch(Dispatchers.Main) {
                    act.setToolbarBackgroundColor(ContextCompat.getColor(currentBinding.root.context, R.color.colorPrimary))
                    act.updateToolbar(title)
                }
            }

        }

        // Setup the RecyclerView
        val recyclerView: RecyclerView = currentBinding.list
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter

        // Setup swipe refresh color scheme
        currentBinding.lSwipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        currentBinding.lSwipeRefresh.setOnRefreshListener {
            // Pull-to-refresh asks for page 0 online, falling back to stored data.
            viewModel.fetchReadingListPage(0, FetchMode.ONLINE_WITH_FALLBACK)
        }

        // Collect the reading list results and the user access data while started
        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors are cancelled when the view drops below STARTED and relaunched when
            // it returns, so each restart collects the flows again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.flow.collect { result ->
                        launch(Dispatchers.Main) {
                            // Each result is rendered on Main only if the view still exists at
                            // that moment.
                            binding?.let { renderState(it, result) }
                        }
                    }
                }
                launch {
                    // Comparison uses equals: the first emission only records the value, and a
                    // later emission that differs from it, such as after a login, refetches page 0
                    // online.
                    viewModel.userAccessData.collect { data ->
                        // Reload from the API when the user's access has changed
                        if (accessData != null && accessData != data) {
                            viewModel.fetchReadingListPage(0, FetchMode.ONLINE_WITH_FALLBACK)
                        }
                        accessData = data
                        launch(Dispatchers.Main) {
                            // Rendered without a fetch result, so the stored list decides the
                            // layout.
                            binding?.let { renderState(it) }
                        }
                    }
                }
            }
        }

        // Request fetch reading list on create - will default to offline, with fallback to the API.
        viewModel.fetchReadingListPage(0, FetchMode.OFFLINE_WITH_FALLBACK)

        // helper function which allows to swipe and delete
        val helper: ItemTouchHelper =
            ItemTouchHelper(object : SwipeToDeleteCallback() {
                // Removes the swiped row from the adapter, then reloads the stored list; if it is
                // now empty, page 0 is requested online. The activity is told to update its
                // reading list in every case.
                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int
                ) {
                    // Runs on the fragment's lifecycleScope rather than the view's, capturing
                    // currentBinding from this onCreateView call.
                    this@ReadingListFragment.lifecycleScope.launch(Dispatchers.Main) {
                        (currentBinding.list.adapter as? ReadingListAdapter)?.removeSwipedItem(
                            viewHolder
                        )
                        when (viewModel.loadReadingList()) {
                            LoadResult.IS_EMPTY -> viewModel.fetchReadingListPage(
                                0,
                                FetchMode.ONLINE_WITH_FALLBACK
                            )

                            else -> {}
                        }
                        this@ReadingListFragment.getArticleListActivity()?.updateReadingList()
                    }
                }
            })
        // Here binding?.list is the same list as currentBinding.list because the field was
        // assigned just above.
        helper.attachToRecyclerView(binding?.list)

        // Bind the no-access content to the view model
        currentBinding.constraintNoAccessContent.showNoAccessSheet(null) { reference ->
            viewModel.bindReference(reference)
        }

        currentBinding.constraintEmptyContent.showReadingListEmpty()
        // Initial render with no fetch result, so layout comes from the stored list until the
        // first page arrives.
        renderState(currentBinding)
        return currentBinding.root
    }

    /**
     * Runs on Main in the fragment's lifecycleScope. A disabled sync check wins over any
     * fetchResult; with a result its status decides, without one the stored list decides. The
     * binding parameter can differ from the field, so view checks inside use the field.
     */
    private fun renderState(
        binding: FragmentReadingListBinding,
        fetchResult: Resource<ReadingListWithOffset>? = null,
    ) {
        this.lifecycleScope.launch(Dispatchers.Main) {
            val isSyncEnabled = viewModel.isSyncEnabled()

            if (!isSyncEnabled) {
                // With sync disabled, checkAccess runs under the sheet's loading state and only
                // the no-access layout stays visible.
                binding.constraintNoAccessContent.showLoadingWhile {
                    viewModel.checkAccess()
                }
                binding.progressBar.visibility = View.GONE
                binding.list.visibility = View.GONE
                binding.emptyListTv.visibility = View.GONE
                binding.noAccessLayout.visibility = View.VISIBLE
                binding.lSwipeRefresh.isRefreshing = false
                return@launch
            }
            if (fetchResult != null) {
                when (fetchResult.status) {
                    Resource.ResourceStatus.SUCCESS -> {
                        // A SUCCESS result with null data only stops the refresh indicator.
                        fetchResult.data?.let { readingListWithPage ->
                            adapter.addPage(readingListWithPage)

                            // Reads the field rather than the parameter, so a view destroyed
                            // during the suspension is skipped.
                            this@ReadingListFragment.binding?.let { currentBinding ->
                                currentBinding.progressBar.visibility = View.GONE
                                // When the adapter still has no items after addPage, loading the
                                // stored list chooses between the empty message, the no-access
                                // sheet or the list.
                                if (adapter.hasItems()) {
                                    currentBinding.list.visibility = View.VISIBLE
                                    currentBinding.emptyListTv.visibility = View.GONE
                                    currentBinding.noAccessLayout.visibility = View.GONE
                                } else {
                                    this@ReadingListFragment.lifecycleScope.launch(Dispatchers.Main) {
                                        when (viewModel.loadReadingList()) {
                                            LoadResult.IS_EMPTY -> {
                                                currentBinding.list.visibility = View.GONE
                                                currentBinding.emptyListTv.visibility = View.VISIBLE
                                                currentBinding.noAccessLayout.visibility = View.GONE
                                            }

                                            LoadResult.UNAUTHORIZED -> {
                                                currentBinding.constraintNoAccessContent.showLoadingWhile {
                                                    viewModel.checkAccess()
                                                }
                                                currentBinding.list.visibility = View.GONE
                                                currentBinding.emptyListTv.visibility = View.GONE
                                                currentBinding.noAccessLayout.visibility = View.VISIBLE
                                            }

                                            else -> {
                                                currentBinding.list.visibility = View.VISIBLE
                                                currentBinding.emptyListTv.visibility = View.GONE
                                                currentBinding.noAccessLayout.visibility = View.GONE
                                            }
                                        }
                                    }
                                }
                            }

                            // The page value's hashCode decides through shouldTrack whether this
                            // counts as a new screen view.
                            trackScreen(readingListWithPage.hashCode())
                        }
                        binding.lSwipeRefresh.isRefreshing = false
                    }

                    // LOADING hides every content layout and shows both the progress bar and the
                    // refresh indicator.
                    Resource.ResourceStatus.LOADING -> {
                        this@ReadingListFragment.binding?.let { currentBinding ->
                            currentBinding.progressBar.visibility = View.VISIBLE
                            currentBinding.list.visibility = View.GONE
                            currentBinding.emptyListTv.visibility = View.GONE
                            currentBinding.noAccessLayout.visibility = View.GONE
                            currentBinding.lSwipeRefresh.isRefreshing = true
                        }
                    }

                    Resource.ResourceStatus.ERROR ->{
                        this@ReadingListFragment.binding?.progressBar?.visibility = View.GONE
                        binding.lSwipeRefresh.isRefreshing = false
                        // LOADING hid the list, empty text and no-access layout; the stored list
                        // decides which of them comes back.
                        renderState(binding)
                        JPLog.logError(
                            this@ReadingListFragment.getClassSimpleName(),
                            "Error fetching reading list data! ${fetchResult.message}"
                        )
                    }
                    else -> {}
                }
                // Ends this coroutine after a status was handled; the branch below runs only when
                // no fetch result was passed.
                return@launch
            } else {

                binding.progressBar.visibility = View.GONE
                // Suspends until the view model reports the stored list's state.
                val loadResult = viewModel.loadReadingList()
                when (loadResult) {
                    LoadResult.IS_EMPTY -> {
                        binding.list.visibility = View.GONE
                        binding.emptyListTv.visibility = View.VISIBLE
                        binding.noAccessLayout.visibility = View.GONE
                    }

                    LoadResult.UNAUTHORIZED -> {
                        binding.constraintNoAccessContent.showLoadingWhile {
                            viewModel.checkAccess()
                        }
                        binding.list.visibility = View.GONE
                        binding.emptyListTv.visibility = View.GONE
                        binding.noAccessLayout.visibility = View.VISIBLE
                    }

                    else -> {
                        // Any other load result shows the list.
                        binding.list.visibility = View.VISIBLE
                        binding.emptyListTv.visibility = View.GONE
                        binding.noAccessLayout.visibility = View.GONE
                    }
                }
                binding.lSwipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Re-renders from the stored list, registers this fragment with the activity and refreshes the
     * adapter on each resume.
     */
    override fun onResume() {
        super.onResume()
        binding?.let { renderState(it) }
        getArticleListActivity()?.handleReadingListFragment(this)
        adapter.refresh()
    }

    /**
     * Detaches the shared adapter and layout manager before dropping the binding; the adapter
     * field remains and is attached to the next view in onCreateView.
     */
    override fun onDestroyView() {
        binding?.list?.apply {
            adapter = null
            layoutManager = null
        }
        binding = null
        super.onDestroyView()
    }
}
