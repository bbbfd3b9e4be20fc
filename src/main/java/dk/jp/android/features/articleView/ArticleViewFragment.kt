/*
 * Shows one article as a scrolling list of content blocks, loaded through a fragment-scoped view
 * model and gated by a paywall child fragment. The article id and an optional referer arrive in
 * the fragment arguments; onCreateView fetches the article only when the view model holds a
 * different id, then two collectors, active while the view is at least STARTED, react to article
 * state and to user access data. A successful state binds the article in a fixed order: toolbar,
 * read history, share intent, content blocks, paywall decision, then tracking. The paywall
 * decision is run again on every access-data emission and on configuration changes, and it also
 * switches list scrolling on or off. onResume and onPause pair up consent registration, adapter
 * view storage and activity toolbar and orientation settings.
 */
package dk.jp.android.features.articleView

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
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
import dk.jp.android.BuildConfig
import dk.jp.android.R
import coordinator.TopImagesUtils
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.template.toBannerAdsList
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.bannerAds.BannerAdMargin
import dk.jp.android.features.bannerAds.BannerAds
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import dk.jp.android.databinding.ArticleViewBinding
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.readarticles.BookmarkStore
import app.article.viewmodel.ArticleContentAdapter
import app.article.viewmodel.ArticleViewModel
import app.article.viewmodel.getTypedSerializable
import app.article.viewmodel.shouldTrackState
import app.article.blocks.ArticleAuthorsBlock
import app.article.blocks.ArticleBlock
import app.article.blocks.ArticleReadingListControlBlock
import app.article.blocks.ArticleTitleBlock
import app.article.blocks.ContentItem
import app.article.blocks.ItemsBlock
import app.article.blocks.TopImagesBlock
import app.article.blocks.VideoBlock
import app.article.holders.RelatedArticlesHolder
import app.articles2.getArticleIdentifier
import app.articles2.toArticleId
import article.html.ArticleContentHtmlParser
import consent.AbstractConsentManagement
import app.analytics.CodeThrottle
import app.analytics.parseHexColor
import app.analytics.AnalyticsTracker.ArticleEntityRef
import app.analytics.JpTracking
import app.analytics.ResultState
import app.analytics.getClassSimpleName
import app.analytics.lockPortraitOrientation
import app.analytics.setScreenOrientation
import app.analytics.showMissingInternetUniversal
import app.analytics.showTechnicalErrorUniversal
import app.analytics.showTechnicalErrorRetrySheet
import app.analytics.getArticleListActivity
import com.google.android.material.snackbar.Snackbar

/**
 * Hilt entry point whose generated base class extends BaseFragment; it also receives login clicks
 * from the paywall child and consent updates while registered.
 */
@AndroidEntryPoint(BaseFragment::class)
class ArticleViewFragment : Hilt_ArticleViewFragment(), PaywallFragment.OnFragmentInteractionListener, ConsentsHaveBeenUpdatedInterface {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists;
     * code that can run outside that window reads it with safe calls.
     */
    private var binding: ArticleViewBinding? = null
    /**
     * Filled from the arguments in onCreate and again in onCreateView; the retry handler and error
     * logging read it, and it is null when the arguments carry no id.
     */
    var articleId: String? = null
        private set
    /**
     * Passed to the first fetch only; the retry from the error sheet fetches without it.
     */
    private var externalReferer: ArticleEntityRef? = null

    @Inject
    lateinit var jpTracking: JpTracking

    @Inject
    lateinit var consentManagement: AbstractConsentManagement

    @Inject
    lateinit var articleReadRepository: BookmarkStore

    /**
     * Rebuilt from each bound article with its trimmed title as subject and desktop URL as text.
     */
    private var shareIntent: Intent? = null
    /**
     * Overwritten on every state emission, so it becomes null when the current article, its
     * metadata or its color is missing; the toolbar and the snackbar both read it.
     */
    private var backgroundColor: Int? = null

    /**
     * Scoped to this fragment, so it outlives a view and keeps the loaded article id that
     * onCreateView compares with the argument.
     */
    private val viewModel: ArticleViewModel by viewModels()
    /**
     * Login taps pass through this throttle so a burst of taps does not bind the activity
     * repeatedly.
     */
    private val loginClickThrottle = CodeThrottle(500)

    /**
     * One adapter for the fragment's life, attached to each new recycler view; onDestroyView
     * empties and detaches it instead of replacing it.
     */
    private var adapter = ArticleContentAdapter()

    companion object {
        private const val ARTICLE_ID_KEY = "article_id_key"
        private const val EXTERNAL_REFERER_KEY = "external_referer_key"

        // The id and referer travel in the arguments bundle so they are available again when the
        // system re-creates the fragment; a null referer is stored as null.
        fun newInstance(articleID: String, externalReferer: ArticleEntityRef?): ArticleViewFragment {
            return ArticleViewFragment().apply {
                val bundle = Bundle()
                bundle.putString(ARTICLE_ID_KEY, articleID)
                bundle.putSerializable(EXTERNAL_REFERER_KEY, externalReferer)
                arguments = bundle
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        articleId = arguments?.getString(ARTICLE_ID_KEY)

        // On API 33 and later the typed lookup is used; older versions use the untyped call with a
        // safe cast, so a value of another type gives null instead of an exception.
        externalReferer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getTypedSerializable(EXTERNAL_REFERER_KEY, ArticleEntityRef::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getSerializable(EXTERNAL_REFERER_KEY) as? ArticleEntityRef
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only a debug log, run on a background dispatcher in the view model's scope.
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                this@ArticleViewFragment.getClassSimpleName(),
                "Initializing ${viewModel.getClassSimpleName()}"
            )
        }

        val binding = ArticleViewBinding.inflate(inflater, container, false).also {
            this.binding = it
        }

        with(binding) {
            recyclerView.apply {
                // This layout manager is what updatePaywallState switches between scrollable and
                // fixed.
                layoutManager = ModifyScrollabilityLayoutManager(context)
                adapter = this@ArticleViewFragment.adapter
            }

            // Retrying from the error view fetches the article again
            constraintEmptyContent.showTechnicalErrorRetrySheet(R.string.bottom_sheet_dialog_fragment_technical_error_universal) {
                // Retries only when an id is known, and reports article updates through the same
                // snackbar as the first fetch.
                articleId?.let {
                    viewModel.fetchArticle(articleId = it) { onRetry ->
                        showArticleUpdatedSnackbar(onRetry)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                /*
                This launches new coroutines to collect events from the flows.
                The coroutine provided by repeatOnLifecycle runs until the specified lifecycle state (Lifecycle.State.STARTED) becomes inactive,
                which means it will automatically be paused when the Activity or Fragment goes to the background.
                This is generally safer than lifecycleScope.launch in the Activity/Fragment for collecting flows that should only be active when the UI is visible,
                as the Activity/Fragment's lifecycleScope could remain active beyond the visible lifecycle.
                 */

                launch {
                    viewModel.stateFlow
                        .collect { result ->
                            // When the flow emits new data, repeatOnLifecycle ensures this block is only executed when the Lifecycle is at least STARTED.
                            // If the Lifecycle becomes STOPPED, this coroutine will be stopped, and data emission will halt
                            launch(Dispatchers.Main) {
                                // Each emission is rendered in its own coroutine on the main
                                // dispatcher, while the color below is assigned before that
                                // coroutine runs.
                                when (result.resultState) {
                                    ResultState.LOADING -> {
                                        // Content visibility is left unchanged here, so an article
                                        // already shown stays visible under the progress bar
                                        // during a reload.
                                        binding.progressBar.visibility = View.VISIBLE
                                        binding.errorView.visibility = View.GONE
                                    }
                                    ResultState.SUCCESSFUL -> {
                                        val article = result.article
                                        binding.progressBar.visibility = View.GONE
                                        binding.errorView.visibility = View.GONE

                                        if (article != null) {
                                            // Keeps the identifier of the last bound article as a
                                            // Crashlytics key so later reports show which article
                                            // was open.
                                            Firebase.crashlytics.setCustomKey("LatestArticleId", getArticleIdentifier(result.article))

                                            bindArticleTo(article, shouldTrack = result.shouldTrack)
                                            // Set after binding, so the adapter gets the view
                                            // model's id only once the new content is in place.
                                            adapter.articleId = viewModel.getArticleId()
                                            binding.contentLayout.visibility = View.VISIBLE
                                        } else {
                                            // A successful state without an article is handled
                                            // exactly like an error state.
                                            handleErrorState(binding = binding, message = "articleViewModelResult: article is null,\nbut resultState is ${result.resultState}")
                                        }
                                    }
                                    ResultState.ERROR -> handleErrorState(binding = binding, message = "articleViewModelResult: resultState is ${result.resultState}")
                                    else -> Unit
                                }
                            }

                            // Assigned on every emission, including loading and error ones, before
                            // either launched block runs.
                            backgroundColor = result.article?.metadata?.color?.parseHexColor()

                            // Launched in the fragment's scope rather than the collector's, so it
                            // is not cancelled when the view stops; with no color the toolbar
                            // keeps its current background.
                            lifecycleScope.launch(Dispatchers.Main) {
                                backgroundColor?.let { color ->
                                    getArticleListActivity()?.setToolbarBackgroundColor(color)
                                }
                            }
                        }
                }

                launch {
                    viewModel.userAccessData
                        .collect { userData ->
                            launch(Dispatchers.Main) {
                                // The current state value is read but discarded; each access-data
                                // emission simply reruns the paywall decision with isInitialized
                                // true, which also redraws the adapter.
                                viewModel.stateFlow.value.let { _ ->
                                    updatePaywallState(isInitialized = true, userData = userData)
                                }
                            }
                        }
                }
            }
        }

        val argumentArticleId = arguments?.getString(ARTICLE_ID_KEY)
        // Fetches only when the view model has no id or another one; for example with argument
        // "A", a view model holding "A" skips the fetch after re-creation, while one holding "B"
        // fetches "A".
        if (viewModel.getArticleId() == null || viewModel.getArticleId() != argumentArticleId) {
            // When the arguments hold no id, the value read in onCreate is kept.
            argumentArticleId?.let { articleId = it }
            articleId?.let { id ->
                JPLog.logDebug(
                    tag = getClassSimpleName(),
                    message = "Received articleID: $id"
                )
                // Runs in the fragment's lifecycle scope, not the view's, so destroying the view
                // alone does not cancel the fetch.
                lifecycleScope.launch(Dispatchers.Main) {
                    viewModel.fetchArticle(
                        articleId = id,
                        entityRef = externalReferer
                    ) { onRetry ->
                        showArticleUpdatedSnackbar(onRetry)
                    }
                }
            }
        }
        return binding.root
    }

    /**
     * Suspends until the error UI is in place: the error sheet variant depends on connectivity at
     * that moment, the toolbar is reset, progress and content are hidden, and the message is
     * logged to Crashlytics with the article id as a key; the caller resumes only after the
     * launched block finishes.
     */
    private suspend fun handleErrorState(binding: ArticleViewBinding, message: String) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    if (!NetworkConnectivityMonitor.isConnected()) {
                        binding.constraintEmptyContent.showMissingInternetUniversal()
                    } else {
                        binding.constraintEmptyContent.showTechnicalErrorUniversal()
                    }

                    // Called with no section name and true, whereas bindArticleTo passes the
                    // section name and false.
                    getArticleListActivity()?.updateToolbar(null, true)

                    binding.progressBar.visibility = View.GONE
                    binding.contentLayout.visibility = View.GONE
                    binding.errorView.visibility = View.VISIBLE

                    val crashlytics = Firebase.crashlytics
                    articleId?.let { crashlytics.setCustomKey("articleId", it) }
                    JPLog.logException(
                        crashlytics,
                        this@ArticleViewFragment.getClassSimpleName(),
                        IllegalStateException("handleError(): $message").fillInStackTrace()
                    )
                    continuation.resume(Unit)
                }
                // If the wait is cancelled with a cause, that cause is logged too.
                continuation.invokeOnCancellation { e ->
                    if (e != null) {
                        JPLog.logException(Firebase.crashlytics, this@ArticleViewFragment.getClassSimpleName(), e)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Clears the adapter's content and detaches adapter and layout manager, so the recycler
        // view holds no reference to them after its view is destroyed.
        binding?.let { binding ->
            binding.recyclerView.let { recyclerView ->
                val contentAdapter =
                    recyclerView.adapter as? ArticleContentAdapter
                // The cast fails quietly and skips clearing if another adapter type is attached.
                contentAdapter?.clearAll()

                recyclerView.adapter = null
                recyclerView.layoutManager = null
            }
        }
        // Cleared before the superclass call so later safe calls see no view.
        this@ArticleViewFragment.binding = null
        super.onDestroyView()
    }

    /**
     * Undoes onResume: stops consent callbacks and view storage, returns lift-on-scroll to the
     * activity's own setting and locks portrait; the isInitialized check avoids an exception when
     * injection has not happened.
     */
    override fun onPause() {
        if (this::consentManagement.isInitialized) {
            consentManagement.unregister(this)
        }
        adapter.stopViewStorage()

        getArticleListActivity()?.apply {
            setLiftOnScroll(liftOnScrollEnabled)
            lockPortraitOrientation()
        }
        super.onPause()
    }

    /**
     * Registers for consent callbacks, restarts view storage, re-marks related articles read in
     * other screens, enables lift-on-scroll and applies the screen orientation before refreshing.
     */
    override fun onResume() {
        if (this::consentManagement.isInitialized) {
            consentManagement.register(this)
        }
        adapter.startViewStorage()
        if (this::articleReadRepository.isInitialized) {
            // Holders that were collected or hold no related articles view are skipped. Each
            // distinct URL already read is marked read once.
            for (reference in adapter.relatedArticlesHolders) {
                // A collected reference yields null and the holder is skipped.
                val holder = reference.get() as RelatedArticlesHolder? ?: continue
                for (url in holder.getTrackedUrls().distinct()) {
                    if (articleReadRepository.isArticleRead(url)) {
                        holder.markAsRead(url)
                    }
                }
            }
        }
        getArticleListActivity()?.apply {
            setLiftOnScroll(true)
            setScreenOrientation()
        }

        // The refresh is skipped while offline, so the screen keeps its current content.
        if (NetworkConnectivityMonitor.isConnected()) {
            viewModel.refresh()
        }
        super.onResume()
    }

    /**
     * The order matters: content is built before the paywall decision, and tracking runs only when
     * the state asks for it and the tracker has been injected.
     */
    private fun bindArticleTo(article: Article, shouldTrack: Boolean) {
        val sectionName = article.getDisplaySectionName()

        getArticleListActivity()?.updateToolbar(sectionName, false)

        handleArticle(article)

        updatePaywallState()

        if (this::jpTracking.isInitialized && shouldTrack) {
            jpTracking.track(
                fragmentName = getClassSimpleName(),
                pageId = article.homeSectionId,
                article = article,
                entityRef = viewModel.getEntityRef()
            )

            val articleIdentifier = getArticleIdentifier(article)
            // The referer name logged is the view model's current entity ref, which may be absent.
            logArticleOpen(articleIdentifier, viewModel.getEntityRef()?.name)
        }
    }


    private fun updatePaywallState(
        isInitialized: Boolean = false,
        userData: UserAccessData? = viewModel.userAccessData.value
    ) {
        // Without a loaded article there is nothing to gate, so nothing changes.
        if (!viewModel.hasArticle()) return

        val article = viewModel.stateFlow.value.article
        val isUnlocked = article?.locked == true
        val useLightAccess = article?.articleIsNeedingLightAccess ?: false
        val hasDeviceLimitBeenReached = userData?.hasDeviceLimitBeenReached == true
        val isLoggedIn = userData?.isLoggedIn == true
        // Counts as waiting unless the access data says explicitly that it is not, so missing data
        // also counts as waiting.
        val isWaitingForAccessData = userData?.waitingForAccessDataGettingUpdated != false
        val grantAccess = userData?.grantAccess == true
        val grantAccessLight = userData?.grantAccessLight == true

        // The paywall is hidden when the article is not locked, or when the grant matching the
        // article's access type is given and the device limit is not reached; for example, a
        // locked light-access article with grantAccessLight true and the limit reached shows the
        // paywall.
        val shouldHidePaywall = !isUnlocked || ((if (useLightAccess) grantAccessLight else grantAccess) && !hasDeviceLimitBeenReached)

        if (shouldHidePaywall) {
            hidePaywall()
            // The shared tracking flag follows the paywall, true when hidden and false when shown.
            shouldTrackState().set(true)
        } else {
            showPaywall(
                R.id.placeholder_bottom,
                PaywallFragment.newInstance(
                    isWaitingForAccessData,
                    isLoggedIn,
                    hasDeviceLimitBeenReached
                )
            )
            shouldTrackState().set(false)
        }

        // Allow scrolling only if the paywall is hidden
        (binding?.recyclerView?.layoutManager as? ModifyScrollabilityLayoutManager)?.isScrollable = (
            shouldHidePaywall
        )

        // bindArticleTo leaves this false because populateContentList has already updated the
        // adapter.
        if (isInitialized) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Replacing under a fixed tag keeps at most one paywall in the container, however often this
     * is called.
     */
    private fun showPaywall(resId: Int, paywallFragment: PaywallFragment) {
        childFragmentManager.beginTransaction().apply {
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            replace(resId, paywallFragment, "PAYWALL_FRAGMENT")
            commit()
        }
    }

    /**
     * Does nothing when no paywall has been added.
     */
    private fun hidePaywall() {
        val fragment = childFragmentManager.findFragmentByTag("PAYWALL_FRAGMENT")
        fragment?.let {
            childFragmentManager.beginTransaction().apply {
                setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                remove(it) // 'it' is the Fragment instance retrieved from the FragmentManager
                commit()
            }
        }
    }

    /**
     * Hands the activity to the view model only through a weak reference, so the view model does
     * not keep it alive.
     */
    override fun onLoginButtonClicked() {
        loginClickThrottle.throttle {
            getArticleListActivity()?.let { activity ->
                viewModel.bindActivity(WeakReference(activity))
            }
        }
    }

    /**
     * The read-history entry uses the view model's id, not the article object, and is skipped when
     * the store was not injected.
     */
    private fun handleArticle(article: Article) {
        if (this::articleReadRepository.isInitialized) {
            viewModel.getArticleId()?.let { articleId ->
                articleReadRepository.add(articleId)
            }
        }

        createShareIntent(article)

        populateContentList(article)
    }

    private fun createShareIntent(article: Article) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, article.titles?.default?.trim())
        sharingIntent.putExtra(Intent.EXTRA_TEXT, article.desktopUrl)
        shareIntent = sharingIntent
    }

    /**
     * Final order: top ad if any, header blocks, parsed body, the article block, the bottom ad, a
     * margin when there are no related articles, then the related-articles block.
     */
    private fun populateContentList(article: Article) {
        val result = pickContentItems(article)
        val listItems = result.first
        val bottomBannerAds = result.second

        listItems.add(ArticleBlock(article))

        bottomBannerAds?.let {
            listItems.add(it)
            // Without related articles, keep a margin below the ad
            if (!article.hasRelatedArticles) {
                listItems.add(BannerAdMargin())
            }
        }

        if (article.hasRelatedArticles) {
            listItems.add(ItemsBlock.fromRelatedArticles(article.relatedArticles))
        }

        adapter.updateContent(context = context, updatedArticleContentList = listItems)
    }

    /**
     * Splits the template's ads: with two ads the first goes above the title and the second at the
     * bottom; with only one, no top ad is used and that one goes at the bottom; with none,
     * neither. The header is built only for an empty list, which the sole caller always passes.
     */
    private fun pickContentItems(article: Article, list: MutableList<ContentItem> = mutableListOf()): Pair<MutableList<ContentItem>, BannerAds?> {
        val template = viewModel.getTemplate()
        val bannerAdsList = template?.toBannerAdsList()
        val topBannerAds = bannerAdsList?.getOrNull(0)
        val bottomBannerAds = bannerAdsList?.getOrNull(1)

        // The top ad is only used when the template also offers a second ad
        fun getTopBannerAds(): BannerAds? =
            if (bottomBannerAds != null && topBannerAds != null) topBannerAds.toTopBannerAds() else null

        // Falls back to the first ad when the template has no second one.
        fun getBottomBannerAds(): BannerAds? = (bottomBannerAds ?: topBannerAds)?.toBottomBannerAds()

        if (list.isEmpty()) {
            getTopBannerAds()?.let { list.add(it) }

            list.add(ArticleTitleBlock(article))
            // Prefer the primary top image, otherwise the first one
            val primaryTopImageUrl = article.topImages
                ?.let { TopImagesUtils.mapTopImages(it) }
                ?.let { images -> images.firstOrNull { it.primary } ?: images.firstOrNull() }
                ?.small
                ?.url

            // This build flag places the ArticleReadingListControlBlock either before the media and authors or
            // after them, never both.
            if (BuildConfig.place_article_reading_list_control_under_header) {
                // Same block as the one below; the build flag picks exactly one of the two places.
                list.add(
                    ArticleReadingListControlBlock(
                        article.toArticleId()
                    )
                )
            }

            // A video replaces the top images; the images block is added only without a video URL
            // and with at least one image.
            if (article.video?.iPhoneUrl != null) {
                list.add(VideoBlock(article))
            } else {
                if (!article.topImages.isNullOrEmpty()) {
                    list.add(TopImagesBlock(article))
                }
            }

            list.add(ArticleAuthorsBlock(article))
            if (!BuildConfig.place_article_reading_list_control_under_header) {
                list.add(
                    ArticleReadingListControlBlock(
                        article.toArticleId()
                    )
                )
            }
        }

        // The parser gets the header list and the body, with an empty string for a missing body,
        // and returns the combined list that gets the footer items.
        val htmlParser = ArticleContentHtmlParser()

        val listItems = htmlParser.parse(
            articleBody = article.bodyText ?: "",
            articleHeader = list,
            article = article
        )

        // The bottom ad is computed again here, after the header and body are parsed.
        return Pair(listItems, getBottomBannerAds())
    }

    /**
     * Forwards player progress to the adapter, which owns the video views.
     */
    fun updatePlaybackPosition(position: Long) {
        adapter.updatePlaybackPosition(position)
    }

    fun updatePlaybackState(state: Int) {
        adapter.updatePlaybackState(state)
    }

    /**
     * The referer parameter is added only when a name is known.
     */
    private fun logArticleOpen(articleIdentifier: String, externalReferer: String?) {
        Firebase.analytics.logEvent("article_open") {
            param("article_identifier", articleIdentifier)
            externalReferer?.let {
                param("external_referer", it)
            }
        }
    }

    /**
     * Refreshes the attached holders on the main dispatcher and suspends until that is done,
     * logging the cause if cancelled.
     */
    override suspend fun handleConsentUpdate() {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    adapter.refreshAttachedHolders()
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { e ->
                    if (e != null) {
                        JPLog.logException(Firebase.crashlytics, this@ArticleViewFragment.getClassSimpleName(), e)
                    }
                }
            }
        }
    }

    /**
     * Does nothing while no view exists or another adapter is attached.
     */
    fun refreshAdapter() {
        (binding?.recyclerView?.adapter as? ArticleContentAdapter)
            ?.refreshStorageViewItems()
    }

    /**
     * Suspends until the snackbar is shown or skipped: without a context it returns at once, and
     * without the activity or its coordinator layout nothing is shown; the action calls the retry
     * callback supplied by fetchArticle.
     */
    private suspend fun showArticleUpdatedSnackbar(onRetry: () -> Unit) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    val context = this@ArticleViewFragment.context ?: run {
                        continuation.resume(Unit)
                        return@launch
                    }
                    val messageText = getText(R.string.article_view_article_updated_message).toString()

                    // Uses the article's color when one was parsed, otherwise the status message
                    // color from resources.
                    val snackbarColor = backgroundColor
                        ?: ContextCompat.getColor(
                            context,
                            R.color.status_message_background_color
                        )

                    getArticleListActivity()?.let { activity ->
                        activity.createSnackbar(
                            messageText,
                            resources.getInteger(R.integer.article_view_article_updated_message_duration_milliseconds)
                        )?.setAction(R.string.article_view_article_updated_button) {
                            onRetry()
                        }?.withBackgroundColor(snackbarColor)
                            ?.show()
                    }
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { e ->
                    if (e != null) {
                        JPLog.logException(Firebase.crashlytics, this@ArticleViewFragment.getClassSimpleName(), e)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the content from the current article, reruns the paywall decision with a full
     * redraw, then refreshes the storage views.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        viewModel.stateFlow.value.article?.let {
            populateContentList(it)
        }

        updatePaywallState(isInitialized = true)

        adapter.refreshStorageViewItems()
    }

}

/**
 * A snackbar on the activity's coordinator layout (duration in milliseconds or a Snackbar
 * constant); null while the activity has no layout.
 */
private fun ArticleListActivity.createSnackbar(message: CharSequence, duration: Int): Snackbar? =
    coordinatorLayout?.let { Snackbar.make(it, message, duration) }

/**
 * Colors the snackbar's view and returns the same snackbar so calls can be chained.
 */
private fun Snackbar.withBackgroundColor(color: Int): Snackbar = apply { view.setBackgroundColor(color) }
