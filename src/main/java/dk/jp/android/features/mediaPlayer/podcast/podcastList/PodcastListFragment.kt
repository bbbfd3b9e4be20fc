/*
 * Shows one podcast show's episodes in a scrolling list, using show data and an optional title
 * passed in as fragment arguments. newInstance stores the arguments, and onCreate reads them back.
 * onCreateView connects the list to an adapter that lives as long as the fragment, collects the
 * view model's items into that adapter, and asks the view model to load episodes. The hosting
 * screen may also forward playback updates to the adapter. onDestroyView unlinks the adapter from
 * the view, so the next onCreateView can attach it again.
 */
package dk.jp.android.features.mediaPlayer.podcast.podcastList

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.databinding.FragmentPodcastListBinding
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import podcast.EpisodesViewModel
import podcast.PodcastEpisodesAdapter
import dk.jp.android.R
import app.analytics.JpTracking
import app.analytics.getClassSimpleName

@AndroidEntryPoint(BaseFragment::class)
class PodcastListFragment : Hilt_PodcastListFragment() {
    @Inject
    lateinit var jpTracking: JpTracking
    private var showEpisodes: SpreakerShowEpisodes? = null
    private var title: String? = null
    private var binding: FragmentPodcastListBinding? = null
    /**
     * Created once for each fragment instance, so it keeps its content and playback state when the
     * view is destroyed and recreated.
     */
    private var adapter = PodcastEpisodesAdapter()
    private val viewModel: EpisodesViewModel by viewModels()


    /**
     * This and updatePlaybackState go to the fragment-scoped adapter, so they can be called while
     * no view exists.
     */
    fun updatePlaybackPosition(position: Long) {
        adapter.updatePlaybackPosition(position)
    }

    fun updatePlaybackState(playbackState: Int) {
        adapter.updatePlaybackState(playbackState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The typed getParcelable overload exists only from API 33. Older versions use the untyped
        // overload. The result is null when there are no arguments or the key is absent.
        showEpisodes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(
                SPREAKER_SHOW_EPISODES_BUNDLE_KEY,
                SpreakerShowEpisodes::class.java
            )
        } else {
            arguments?.getParcelable(SPREAKER_SHOW_EPISODES_BUNDLE_KEY)
        }

        title = arguments?.getString(TITLE_KEY)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This only writes a debug log on the view model's scope, on a background dispatcher.
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                this@PodcastListFragment.getClassSimpleName(),
                "Initializing ${viewModel.getClassSimpleName()}"
            )
        }

        val binding = FragmentPodcastListBinding.inflate(inflater, container, false).apply {
            recyclerView.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@PodcastListFragment.adapter
            }
        }
        this.binding = binding

        // The collection is cancelled with the view's lifecycle. flowWithLifecycle pauses
        // collection whenever the given lifecycle drops below STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.items
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect { list ->
                    launch(Dispatchers.Main) { adapter.podcastListContent = list }
                }
        }



        // If no show data was passed, tracking, loading and the toolbar update are all skipped.
        showEpisodes?.let {
            // Tracking is skipped when it has not been injected
            if (this::jpTracking.isInitialized) {
                jpTracking.trackScreenView(getClassSimpleName() ?: "PodcastListFragment")
            }
            viewModel.loadEpisodes(it)
            // The title is copied to a local value before the coroutine below captures it. A null
            // title is passed through unchanged.
            val title = this.title
            getArticleListActivity()?.apply {
                // This coroutine runs in the activity's lifecycle scope, not the fragment view's
                // scope.
                lifecycleScope.launch(Dispatchers.Main) {
                    setDividerColor(
                        ContextCompat.getColor(
                            binding.root.context,
                            R.color.colorPrimary
                        )
                    )
                    updateToolbar(title, false)
                }
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        // The adapter outlives this view. Setting the adapter to null unregisters the
        // RecyclerView's observer from it, so the adapter no longer keeps the old view alive.
        binding?.recyclerView?.let {
            it.layoutManager = null
            it.adapter = null
        }
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val TITLE_KEY = "title_key"
        private const val SPREAKER_SHOW_EPISODES_BUNDLE_KEY = "SPREAKER_SHOW_EPISODES_BUNDLE_KEY"

        /**
         * Arguments are kept when the system recreates the fragment, so onCreate can read them
         * back. The title may be null.
         */
        fun newInstance(
            title: String?, spreakerShowEpisodes: SpreakerShowEpisodes
        ): PodcastListFragment {
            val fragment = PodcastListFragment()

            val bundle = Bundle().apply {
                putString(TITLE_KEY, title)
                putParcelable(
                    SPREAKER_SHOW_EPISODES_BUNDLE_KEY, spreakerShowEpisodes
                )
            }

            fragment.arguments = bundle

            return fragment
        }
    }
}
