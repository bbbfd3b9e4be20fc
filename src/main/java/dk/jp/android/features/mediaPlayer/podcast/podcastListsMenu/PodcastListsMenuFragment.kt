/*
 * Shows a list of podcast shows taken from the children of a menu item, each paired with its
 * Spreaker episodes and show details. onCreate reads the menu item from the fragment arguments.
 * onCreateView and onDestroyView create and release the view binding. onViewCreated attaches the
 * adapter, styles the host activity's toolbar and then calls updateShows. updateShows turns each
 * child into a Spreaker show id, starts two background downloads for it at once, and gives the
 * adapter blocks that hold the pending results and loaders for repeat fetches. A failed download
 * becomes a null result and is logged to Crashlytics.
 */
package dk.jp.android.features.mediaPlayer.podcast.podcastListsMenu

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import app.network.HttpClientProvider
import dk.jp.android.R
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.entities.spreaker.show.SpreakerShow
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import dk.jp.android.databinding.PodcastListsMenuBinding
import podcast.list.PodcastListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import app.article.blocks.SpreakerEpisodesBlock
import app.serialization.defaultJson
import kotlin.coroutines.EmptyCoroutineContext

class PodcastListsMenuFragment : BaseFragment() {
    /**
     * Stays null until onCreate reads the arguments. It also stays null if the fragment was built
     * without newInstance, and then updateShows gets null and the list ends up empty.
     */
    private var menuItem: SectionsItem? = null
    /**
     * Non-null only between onCreateView and onDestroyView. updateShows reaches the adapter
     * through it, so outside that window it does nothing.
     */
    private var binding: PodcastListsMenuBinding? = null

    /**
     * Lives as long as the fragment, not the view, so each onViewCreated attaches the same
     * instance again.
     */
    private val adapter = PodcastListAdapter()

    /**
     * Each call starts a new request and yields null on any failure: a network error, a blank
     * body or a parse error. Failures are logged to Crashlytics with the url.
     */
    private class EpisodesLoader(
        private val url: HttpUrl
    ) : () -> Deferred<SpreakerShowEpisodes?> {
        // The fresh CoroutineScope built on EmptyCoroutineContext has no Job tied to this
        // fragment, so the download runs on even after the fragment's view or the fragment itself
        // is gone.
        override fun invoke(): Deferred<SpreakerShowEpisodes?> =
            CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
                val format = defaultJson
                val crashlytics = Firebase.crashlytics
                var response: Response? = null
                var result: SpreakerShowEpisodes? = null

                try {
                    val request = Request.Builder()
                        .url(url)
                        .build()
                    // execute() blocks the calling thread until the response arrives, which is why
                    // the block runs on Dispatchers.IO.
                    response = HttpClientProvider.client().newCall(request).execute()
                    // string() reads the whole body into memory. A missing body or blank text,
                    // such as "   ", skips decoding and leaves result null without any log entry.
                    val data = response.body?.string()

                    if (data != null && data.isNotBlank()) {
                        try {
                            // A parse failure is logged under "downloadClassAsync()" and a network
                            // failure under "downloadClassAsync" without parentheses, so the two
                            // cases can be told apart in reports.
                            result = format.decodeFromString(
                                SpreakerShowEpisodes.Utils.serializer(),
                                data,
                            )
                        } catch (e: Exception) {
                            // The url key is set before logging so that the report carries the
                            // address that failed.
                            crashlytics.setCustomKey("url", url.toString())
                            JPLog.logException(crashlytics, "downloadClassAsync()", e, "")
                        }
                    }
                } catch (e: Exception) {
                    crashlytics.setCustomKey("url", url.toString())
                    JPLog.logException(crashlytics, "downloadClassAsync", e, "")
                } finally {
                    // Runs on success and on failure alike. closeQuietly ignores any exception
                    // thrown while closing, so cleanup never replaces the result.
                    response?.body?.closeQuietly()
                    response?.closeQuietly()
                }
                // Null unless decoding succeeded.
                result
            }
    }

    /**
     * Works like EpisodesLoader, step for step, but decodes a SpreakerShow from the show url.
     */
    private class ShowLoader(
        private val url: HttpUrl
    ) : () -> Deferred<SpreakerShow?> {
        override fun invoke(): Deferred<SpreakerShow?> =
            CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
                val format = defaultJson
                val crashlytics = Firebase.crashlytics
                var response: Response? = null
                var result: SpreakerShow? = null

                try {
                    val request = Request.Builder()
                        .url(url)
                        .build()
                    response = HttpClientProvider.client().newCall(request).execute()
                    val data = response.body?.string()

                    if (data != null && data.isNotBlank()) {
                        try {
                            result = format.decodeFromString(
                                SpreakerShow.Utils.serializer(),
                                data,
                            )
                        } catch (e: Exception) {
                            crashlytics.setCustomKey("url", url.toString())
                            JPLog.logException(crashlytics, "downloadClassAsync()", e, "")
                        }
                    }
                } catch (e: Exception) {
                    crashlytics.setCustomKey("url", url.toString())
                    JPLog.logException(crashlytics, "downloadClassAsync", e, "")
                } finally {
                    response?.body?.closeQuietly()
                    response?.closeQuietly()
                }
                result
            }
    }

    companion object {
        fun newInstance(podcastMenuitem: SectionsItem): PodcastListsMenuFragment =
            PodcastListsMenuFragment().apply {
                val args = Bundle()
                // This key string must match the one onCreate reads back, or menuItem stays null.
                args.putParcelable("PODCAST_LISTS_MENUITEM_BUNDLE_KEY", podcastMenuitem)
                arguments = args
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 33 the typed getParcelable overload is used. Older versions fall back to the
        // untyped call.
        menuItem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(
                "PODCAST_LISTS_MENUITEM_BUNDLE_KEY",
                SectionsItem::class.java
            )
        } else {
            arguments?.getParcelable("PODCAST_LISTS_MENUITEM_BUNDLE_KEY")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PodcastListsMenuBinding.inflate(inflater, container, false)
        // The !! cannot fail here because binding was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so detaching it and the layout manager here drops the
        // RecyclerView's links to them before the binding is cleared.
        binding?.fusedListView?.adapter = null
        binding?.fusedListView?.layoutManager = null
        binding = null

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.fusedListView?.run {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PodcastListsMenuFragment.adapter
        }

        // If there is no article list activity, the toolbar is left as it is, but the list is
        // still filled by the updateShows call below.
        getArticleListActivity()?.run {
            // return@run leaves only this toolbar block, not onViewCreated.
            val menuItem = this@PodcastListsMenuFragment.menuItem ?: return@run

            // A menu item without a display title leaves the toolbar unchanged.
            val title = menuItem.getDisplayTitle(
                context
            ) ?: return@run

            // The divider colour and the toolbar title are set on the main thread, with the colour
            // applied first.
            lifecycleScope.launch(Dispatchers.Main) {
                val color = ContextCompat.getColor(this@run, R.color.colorPrimary)
                setDividerColor(color)

                updateToolbar(title, false)
            }
        }

        // This must come after the adapter is attached above, because updateShows finds the
        // adapter through the RecyclerView and returns early if none is set.
        updateShows(menuItem?.children)
    }

    // Episodes and show details of every podcast are fetched in parallel on Dispatchers.IO.
    fun updateShows(podcastShows: List<SectionsItem>?) {
        // If the binding is gone or the RecyclerView holds a different adapter type, nothing is
        // fetched and the list keeps its old items.
        val adapter = binding?.fusedListView?.adapter as? PodcastListAdapter
            ?: return

        val prefetchedEpisodesBlocks = mutableListOf<SpreakerEpisodesBlock>()
        // A null list leaves prefetchedEpisodesBlocks empty, so setItems below replaces any
        // earlier items with nothing.
        podcastShows?.forEach { item ->
            val spreakerShowIdRegex = Regex(
                "https://widget.spreaker.com/player\\?show_id=([0-9]+).*",
                RegexOption.IGNORE_CASE
            )

            // The item url is either a bare show id or a Spreaker player url holding it
            val spreakerId: String = item.url?.let { url ->
                if (TextUtils.isDigitsOnly(url)) {
                    // A digits-only url such as "12345" is used as the id directly.
                    url
                } else {
                    spreakerShowIdRegex.find(item.url ?: "")?.groupValues?.get(1)
                }
            } ?: return@forEach

            // If either url builder returns null, the whole show is skipped, so every block added
            // has both urls.
            val episodesUrl: HttpUrl = SpreakerShowEpisodes.Utils.getHttpUrlFromId(spreakerId)
                ?: return@forEach
            val showUrl: HttpUrl = SpreakerShow.Utils.getHttpUrlFromId(spreakerId)
                ?: return@forEach

            // Both downloads start as soon as the block is built, before the adapter shows the
            // item, and they run in parallel across all shows.
            prefetchedEpisodesBlocks.add(
                SpreakerEpisodesBlock(
                    deferredSpreakerShowEpisodes = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
                        val format = defaultJson
                        val crashlytics = Firebase.crashlytics
                        var response: Response? = null
                        var result: SpreakerShowEpisodes? = null

                        try {
                            val request = Request.Builder()
                                .url(episodesUrl)
                                .build()
                            response = HttpClientProvider.client().newCall(request).execute()
                            val data = response.body?.string()

                            if (data != null && data.isNotBlank()) {
                                try {
                                    result = format.decodeFromString(
                                        SpreakerShowEpisodes.Utils.serializer(),
                                        data,
                                    )
                                } catch (e: Exception) {
                                    crashlytics.setCustomKey("url", episodesUrl.toString())
                                    JPLog.logException(crashlytics, "downloadClassAsync()", e, "")
                                }
                            }
                        } catch (e: Exception) {
                            crashlytics.setCustomKey("url", episodesUrl.toString())
                            JPLog.logException(crashlytics, "downloadClassAsync", e, "")
                        } finally {
                            response?.body?.closeQuietly()
                            response?.closeQuietly()
                        }
                        result
                    },
                    deferredSpreakerShow = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
                        val format = defaultJson
                        val crashlytics = Firebase.crashlytics
                        var response: Response? = null
                        var result: SpreakerShow? = null

                        try {
                            val request = Request.Builder()
                                .url(showUrl)
                                .build()
                            response = HttpClientProvider.client().newCall(request).execute()
                            val data = response.body?.string()

                            if (data != null && data.isNotBlank()) {
                                try {
                                    result = format.decodeFromString(
                                        SpreakerShow.Utils.serializer(),
                                        data,
                                    )
                                } catch (e: Exception) {
                                    crashlytics.setCustomKey("url", showUrl.toString())
                                    JPLog.logException(crashlytics, "downloadClassAsync()", e, "")
                                }
                            }
                        } catch (e: Exception) {
                            crashlytics.setCustomKey("url", showUrl.toString())
                            JPLog.logException(crashlytics, "downloadClassAsync", e, "")
                        } finally {
                            response?.body?.closeQuietly()
                            response?.closeQuietly()
                        }
                        result
                    },
                    Pair(
                        EpisodesLoader(episodesUrl),
                        ShowLoader(showUrl)
                    ),
                )
            )
        }
        // The whole list is replaced at once, so notifyDataSetChanged redraws every row rather
        // than animating changes.
        adapter.setItems(prefetchedEpisodesBlocks)
        adapter.notifyDataSetChanged()
    }
}
