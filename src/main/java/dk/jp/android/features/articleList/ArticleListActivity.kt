/*
 * Runs the app's main screen as one activity that swaps a single tagged main fragment among
 * article lists, article views, the reading list, search, settings, service pages and podcast
 * screens, and keeps the bottom navigation selection in step with whichever fragment is shown.
 * Launch and new intents are routed through onNewIntent, where app links and notification extras
 * open an article after starting the initial data load. Most navigation calls launch on
 * lifecycleScope and end in replaceMainFragment, which tags each fragment and adds it to a back
 * stack that handleBackPress walks back to the front page. The activity also binds to the podcast
 * service to forward player controls and fan playback state out to visible fragments. It drives
 * Play in-app updates, whose update-ready snackbar blocks other snackbars through
 * isUpdateInProgress, and it passes lifecycle events on to consent management and the network
 * monitor.
 */
package dk.jp.android.features.articleList

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.window.layout.WindowMetricsCalculator
import auth.AuthBrowserHost
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.articles.binding.SectionChangeType
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.internal.NavigationMenuView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.requestAppUpdateInfo
import com.google.android.play.core.ktx.requestCompleteUpdate
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import consent.AbstractConsentManagement
import dk.jp.android.databinding.ArticleListBinding
import dk.jp.android.databinding.NavigationDrawerBinding
import dk.jp.android.databinding.ToolbarBinding
import app.config.OneTimeMessageManager
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import dk.jp.android.features.articleReadingList.ReadingListFragment
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.android.features.debug.DebugFragment
import dk.jp.android.features.drawerMenu.DrawerMenuFragment
import dk.jp.android.features.imageView.ImageViewFragment
import dk.jp.android.features.mediaPlayer.podcast.PodcastFragment
import dk.jp.android.features.mediaPlayer.podcast.PodcastService
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment
import dk.jp.android.features.mediaPlayer.podcast.podcastListsMenu.PodcastListsMenuFragment
import dk.jp.android.features.mediaPlayer.video.VideoFragment
import dk.jp.android.features.search.SearchFragment
import dk.jp.android.features.servicepageView.ServicePageFragment
import dk.jp.android.features.settings.SettingsFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import dk.jp.android.R
import app.search.SearchViewModel
import app.sync.FetchMode
import app.sync.SyncResult
import app.config.ConfigRefresher
import app.analytics.showBadgeLayout
import app.analytics.showReadingListAdded
import app.readinglist.ReadingListRepositoryProvider
import androidx.core.content.ContextCompat
import tracker.ActivityTracker
import app.analytics.AnalyticsTracker
import app.analytics.BottomNavigationItem
import app.analytics.CodeThrottle
import app.analytics.JpTracking
import app.analytics.ViewLayoutUtils
import app.analytics.clearBrandingImage
import app.analytics.extractArticleOrAnyId
import app.analytics.extractArticleId
import app.analytics.getClassSimpleName
import app.analytics.getDefaultPreferences
import app.analytics.identityString
import app.analytics.loadBrandingImage
import app.analytics.lockPortraitOrientation
import app.analytics.startActivitySafely
import app.analytics.styled
import app.analytics.updateNotificationSubscriptions

@AndroidEntryPoint(AppCompatActivity::class)
class ArticleListActivity : Hilt_ArticleListActivity(),
    DrawerMenuFragment.DrawerMenuListener,
    DrawerMenuFragment.SectionSelectionListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    AuthBrowserHost,
    ConsentsHaveBeenUpdatedInterface {

    /**
     * Both view models are activity-scoped, so they outlive configuration changes and are shared
     * by every fragment that asks the activity for them.
     */
    private val articleListViewModel: ArticleListViewModel by viewModels()

    private val searchViewModel: SearchViewModel by viewModels()

    private var binding: ArticleListBinding? = null

    /**
     * Default target for back navigation and for startup; it uses the same ids as the bottom
     * navigation front page item but has no title.
     */
    private val frontpageSection: SectionsItem = SectionsItem(null, "free", null, "frontpage_free", null)

    /**
     * Captured once in onCreate from the window attributes, before any screen changes them, so the
     * original mode can be read back later.
     */
    var softInputMode: Int? = null
        private set

    /**
     * Set only in onServiceConnected and cleared on unbind or disconnect; podcastService reads
     * through it, so null means either not bound or the reference was dropped.
     */
    private var podcastServiceReference: SoftReference<PodcastService>? = null
    @Inject
    lateinit var consentManagement: AbstractConsentManagement
    /**
     * Registered at construction because activity result launchers must exist before the activity
     * starts; the grant result is ignored, and requestNotificationPermission records the request
     * in preferences instead.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
    }

    /**
     * True only between the end of onResume and the start of onPause.
     */
    val isActivityResumed = AtomicBoolean(false)
    private val isSearchPending = AtomicBoolean(false)
    /**
     * Created lazily once, so checkForAppUpdate registers and onDestroy unregisters the identical
     * listener object; a new instance would not be removed.
     */
    internal val installStateListener: InstallStateUpdatedListener by lazy { AppUpdateInstallStateListener(this) }
    /**
     * Assigned in onCreate; onDestroy and every update check read it, so they rely on onCreate
     * having run first.
     */
    internal lateinit var appUpdateManager: AppUpdateManager

    internal val crashlytics = Firebase.crashlytics
    /**
     * Set while the update-ready snackbar is on screen and cleared when it is dismissed;
     * showSnackbar and showSnackbarRes drop other messages meanwhile unless told to override.
     */
    internal val isUpdateInProgress: AtomicBoolean = AtomicBoolean(false)
    /**
     * Written by launchUpdateFlow just before a flow starts, so the updateLauncher callback can
     * tell which update type its result code belongs to; FLEXIBLE until the first launch.
     */
    private var requestedUpdateType: Int = AppUpdateType.FLEXIBLE

    @Inject
    lateinit var jpTracking: JpTracking
    /**
     * Two separate throttle instances: shortThrottle wraps podcast, episode and video controls,
     * longThrottle wraps consent checks, so calls of one kind never throttle the other.
     */
    private val shortThrottle = CodeThrottle(100L)
    private val longThrottle = CodeThrottle(1000L)

    @Inject
    lateinit var oneTimeDialogService: OneTimeMessageManager

    @Inject
    lateinit var configRefresher: ConfigRefresher

    /**
     * Bound and unbound through applicationContext, so the binding is not tied to this activity's
     * context; the same object must be passed to both bindService and unbindService.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            (service as? PodcastService.PodcastBinder)?.let {
                // The binder hands back a soft reference to the service, which is stored as it is.
                podcastServiceReference = it.getService()
                // Playback state, stop flag and metadata are collected while the activity is
                // STARTED; a new connection replaces the loops of the previous one.
                podcastLoops?.cancel()
                podcastLoops = lifecycleScope.launch { startedLoops() }
                // Pushes the current state at once, so fragments need not wait for the next flow
                // emission after a fresh connection.
                playbackState?.let { updatePlaybackState(it) }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the reference makes podcastService read null, so the next
            // ensurePodcastServiceBound call binds again.
            podcastServiceReference?.clear()
        }
    }

    /**
     * Front page and latest news open article list sections titled with the tapped item; returning
     * true lets the bar mark the item selected, while false for an unknown id leaves the current
     * selection unchanged.
     */
    private val navigationListener = NavigationBarView.OnItemSelectedListener { menuItem ->
        when (menuItem.itemId) {
            R.id.navigation_bottom_frontpage -> {
                openSection(SectionsItem(null, "free", menuItem.title?.toString(), "frontpage_free", null))
                true
            }
            R.id.navigation_bottom_latest_news -> {
                openSection(SectionsItem(null, "free", menuItem.title?.toString(), "latestnews", null))
                true
            }
            R.id.navigation_bottom_reading_list -> {
                // The reading list screen takes the menu item's title for its own title.
                openReadingList(menuItem.title.toString())
                true
            }
            else -> false
        }
    }

    /**
     * Registered at construction as required for activity result launchers; each result is handed
     * to onUpdateResult for the update type that launchUpdateFlow recorded last.
     */
    override val updateLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
        onUpdateResult(requestedUpdateType)(it.resultCode)
    }

    internal val podcastService: PodcastService?
        get() = podcastServiceReference?.get()

    private var podcastLoops: Job? = null

    /**
     * Runs the loop in a child scope, so the call suspends until the loop ends or the caller's job
     * is cancelled; podcastLoops cancels it on reconnection.
     */
    internal suspend fun observePlaybackStateFlow() = coroutineScope { PlaybackStateFlowLoop(this@ArticleListActivity).run(this) }

    internal suspend fun observePodcastFlagFlow() = coroutineScope { PodcastFlagFlowLoop(this@ArticleListActivity).run(this) }

    val podcastPosition: Long?
        get() = podcastService?.currentPlaybackPosition

    /**
     * Reading this binds the service as a side effect; right after binding it is null until
     * onServiceConnected runs, which then pushes the state itself.
     */
    val playbackState: PlaybackStateCompat?
        get() {
            ensurePodcastServiceBound()
            return podcastService?.playbackStateFlow?.value
        }

    /**
     * Like playbackState, this binds the service on demand and is null until the connection
     * completes.
     */
    val mediaMetadata: MediaMetadataCompat?
        get() {
            ensurePodcastServiceBound()
            return podcastService?.metadataFlow?.value
        }

    /**
     * These keys come from string resources in onCreate; hasIntentKeys and
     * onSharedPreferenceChanged compare against them, so both must only run after onCreate has set
     * them.
     */
    private lateinit var keyId: String
    private lateinit var keyUrl: String
    private lateinit var prefFontScaleKey: String
    private lateinit var prefNotificationKey: String
    private lateinit var firebaseTopic: String
    private var menu: Menu? = null

    /**
     * Captured from the app bar in onCreate; resetState puts this original value back after
     * screens have changed it.
     */
    var liftOnScrollEnabled: Boolean = false
        private set

    /**
     * Makes the Play services failure reach Crashlytics at most once per activity instance,
     * however many syncs fail.
     */
    private var playServicesErrorLogged = false

    val bottomNavigationView: BottomNavigationView?
        get() = binding?.bottomNavigation

    val coordinatorLayout: CoordinatorLayout?
        get() = binding?.coordinatorLayout

    /**
     * Exposes lifecycleScope, so work launched through it is cancelled when the activity is
     * destroyed.
     */
    val scope: CoroutineScope
        get() = lifecycleScope

    fun getBinding(): ArticleListBinding? = binding

    val toolbarBinding: ToolbarBinding?
        get() = binding?.toolbarLayout

    /**
     * Looks the fragment up by the tag replaceMainFragment uses; null before the first replacement
     * has been committed.
     */
    private val mainFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_FRAGMENT_TAG")

    /**
     * The podcast player is placed under this tag by showPodcastFragment.
     */
    private val mediaFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag("MAIN_ACTIVITY_MEDIA_FRAGMENT_TAG")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both log calls run on the view models' own scopes, so they survive activity recreation
        // along with the view models.
        articleListViewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                this@ArticleListActivity.getClassSimpleName(),
                "Initializing ${articleListViewModel.identityString()}"
            )
        }
        searchViewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                this@ArticleListActivity.getClassSimpleName(),
                "Initializing ${searchViewModel.identityString()}"
            )
        }

        // Registered here and again in every onResume, and unregistered in every onPause, to match
        // the resumed periods.
        NetworkConnectivityMonitor.registerNetworkCallback(applicationContext)

        // Always enabled and tied to this activity's lifecycle, so every back press goes through
        // handleBackPress instead of the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })

        // The binding must be stored before any of the binding-backed getters
        // (bottomNavigationView, coordinatorLayout, toolbarBinding) are used.
        val articleListBinding: ArticleListBinding = ArticleListBinding.inflate(layoutInflater)
        binding = articleListBinding
        setContentView(articleListBinding.root)
        prefFontScaleKey = getString(R.string.sharedpreferences_list_font_size)
        prefNotificationKey = getString(R.string.sharedpreferences_notification_key)

        firebaseTopic = getString(R.string.firebase_cloud_messages_topic)
        keyId = getString(R.string.firebase_cloud_messages_key_id)
        keyUrl = getString(R.string.firebase_cloud_messages_key_url)

        // Home-as-up starts off; showToolbarTitle turns it on, so titled screens show the
        // hamburger icon, whose tap arrives as android.R.id.home and opens the drawer.
        setSupportActionBar(articleListBinding.toolbarLayout.root)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(false)
            it.setDisplayShowTitleEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_hamburger_menu)
            it.setDisplayHomeAsUpEnabled(false)
        }

        // A null title with showToolbarImage true ends in showDefaultLogo, so the first frame
        // shows the logo rather than a title.
        lifecycleScope.launch(Dispatchers.Main) { updateToolbar(null, true) }
        // The status banner and the update mode follow Remote Config while the activity lives.
        lifecycleScope.launch { StatusMessageAndUpdateJob(this@ArticleListActivity).run(this) }
        lockPortraitOrientation()

        // Must be created before onResume's update check and before onDestroy unregisters the
        // listener.
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)

        // Do this in background
        if (::oneTimeDialogService.isInitialized) {
            // The dialogs and the config refresh run on the IO dispatcher; each service is used
            // only if Hilt has initialised it, otherwise its step is skipped without an error.
            lifecycleScope.launch(Dispatchers.IO) {
                oneTimeDialogService.fetchAndShowDialogs(WeakReference(this@ArticleListActivity))
                // Remote Config is fetched once per start; update info, status banner and subscription URL
                // follow it. After the dialogs' fetch: whichever fetch activates new values first is the only
                // one told so, and the dialogs show only then.
                if (::configRefresher.isInitialized) configRefresher.start()
            }
        }

        // Set width of the drawer to 80%.
        val ratioMenu = 0.8
        // Example: a 1080 pixel wide window gives 1080 × 0.8 = 864 pixels, rounded to the nearest
        // integer.
        val width = (WindowMetricsCalculator.getOrCreate()
            .computeCurrentWindowMetrics(this).bounds.width() * ratioMenu).roundToInt()
        // Only changes a DrawerMenuFragment that is already attached and has a view; otherwise
        // nothing is resized.
        supportFragmentManager.fragments.find { it is DrawerMenuFragment }?.view?.layoutParams?.width = width

        // Hide the scrollbar of the drawer menu.
        disableNavigationScrollbar(
            NavigationDrawerBinding.inflate(
                layoutInflater,
                articleListBinding.drawerLayout,
                false
            ).navigationView
        )

        // Set to listen to bottom nav.
        articleListBinding.bottomNavigation.setOnItemSelectedListener(navigationListener)

        softInputMode = window.attributes.softInputMode
        liftOnScrollEnabled = articleListBinding.appBarLayout.isLiftOnScroll

        // A null state means a fresh start. On recreation, a saved hash equal to the current
        // intent's means that intent was already handled, so only an offline refresh runs and
        // onCreate returns before the intent is processed again.
        if (savedInstanceState == null) {
            // Initialize the app on first build.
            initPreferences()
            initializeFragments()
        } else if (intent.filterHashCode() == savedInstanceState.getInt("INTENT_FILTER_HASH_CODE_TAG")) {
            // Don't fetch data if intent was already used.
            JPLog.logDebug(
                getClassSimpleName(),
                "onCreate, before refreshDataIfViewModelIsInitialized() - intent was already used"
            )
            refreshDataIfViewModelIsInitialized()
            JPLog.logDebug(getClassSimpleName(), "onCreate, done")
            return
        }

        // A basic launch carries neither an app link nor any notification keys, for example a tap
        // on the launcher icon.
        val isViewIntent = intent.isViewIntent()
        val hasIntentKeys = intent.extras?.hasIntentKeys() ?: false
        val isBasicLaunch = !isViewIntent && !hasIntentKeys
        // Sends the launch intent through the same handling as later intents, so an app link or
        // notification can open its article here.
        onNewIntent(intent)
        // Example: a fresh launcher start gives fetchInitialData(true, false); a recreation after
        // the app has been initialised, or any launch with intent content, only refreshes from the
        // offline store.
        if (isBasicLaunch && (savedInstanceState == null || !isAppInitialized())) {
            // The app has been launched without any specific data.
            JPLog.logDebug(getClassSimpleName(), "onCreate, before getInitialData")
            fetchInitialData(true, savedInstanceState != null)
        } else {
            // The app has either been launched by an intent or
            // has received new content through an intent.
            JPLog.logDebug(
                getClassSimpleName(),
                "onCreate, before refreshDataIfViewModelIsInitialized() - opened by an intent or isAppInitialized: ${isAppInitialized()}"
            )
            refreshDataIfViewModelIsInitialized()
        }
        JPLog.logDebug(getClassSimpleName(), "onCreate, done")
    }

    /**
     * The menu is only stored; returning true keeps it displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        return true
    }

    /**
     * Unbinding comes before stopService, because a started service that still has bound clients
     * is not destroyed when asked to stop.
     */
    override fun onDestroy() {
        binding?.bottomNavigation?.setOnItemSelectedListener(null)
        unbindPodcastService()
        stopPodcastServiceIntent()
        appUpdateManager.unregisterListener(installStateListener)
        super.onDestroy()
    }

    /**
     * An app link and notification keys can both be present, in which case both handlers run for
     * the same intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val isViewIntent = intent.isViewIntent()
        val hasIntentKeys = intent.extras?.hasIntentKeys() ?: false
        if (isViewIntent) {
            intent.data?.let { handleAppLinkData(it) }
        }
        if (hasIntentKeys) {
            intent.extras?.let { handleIntentExtras(it) }
        }
    }

    /**
     * The home button opens the drawer and also refreshes an article view's adapter if one is
     * shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                binding?.drawerLayout?.openDrawer(GravityCompat.START)

                val fragment = mainFragment
                if (fragment is ArticleViewFragment) {
                    fragment.refreshAdapter()
                }

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Example: with no service bound, shouldStopService is true and the service is stopped; while
     * an episode is playing, it keeps running after the unbind.
     */
    override fun onPause() {
        ActivityTracker.pause()

        // Stop the podcast service unless it is playing.
        val shouldStopService = podcastService?.let { !it.isPlaying } ?: true

        // Unbinding before the stop lets stopService take effect, since bound clients would keep
        // the service alive.
        unbindPodcastService()

        if (shouldStopService) stopPodcastServiceIntent()

        isActivityResumed.set(false)

        consentManagementOrNull()?.onActivityPaused(this)

        NetworkConnectivityMonitor.unregisterNetworkCallback(applicationContext)

        super.onPause()
    }

    /**
     * Reading playbackState binds the podcast service again after the unbind in onPause, and
     * pushes any current state into the visible fragments.
     */
    override fun onResume() {
        super.onResume()

        NetworkConnectivityMonitor.registerNetworkCallback(applicationContext)

        playbackState?.let { updatePlaybackState(it) }
        consentManagementOrNull()?.onActivityResumed(this)

        // Check for a pending app update.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val appUpdateInfo = appUpdateManager.requestAppUpdateInfo()
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    launchUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE)
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showAppUpdateSnackbar()
                }
            } catch (e: Exception) {
                JPLog.logException(crashlytics, "INAPP_LOG_TAG", e.fillInStackTrace())
            }
        }

        // Runs on every resume, but a preference flag limits the system prompt to a single
        // request.
        requestNotificationPermission()

        isActivityResumed.set(true)

        ActivityTracker.resume()
    }

    /**
     * Extras are not part of filterHashCode, so two intents that differ only in their extras
     * produce the same hash; onCreate relies on this value to skip intents it has already handled.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val intent: Intent? = intent
        if (intent != null) {
            if (intent.isViewIntent()) {
                outState.putInt("INTENT_FILTER_HASH_CODE_TAG", intent.filterHashCode())
            } else if (intent.extras?.hasIntentKeys() == true) {
                outState.putInt("INTENT_FILTER_HASH_CODE_TAG", intent.filterHashCode())
            } else {
                // With no intent content there is nothing to protect, so any older hash is dropped
                // and a recreation falls through to the normal launch path.
                outState.remove("INTENT_FILTER_HASH_CODE_TAG")
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * A notification setting change updates the topic subscriptions; a font size change restarts
     * this activity so that every screen is rebuilt with the new scale.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        when (key) {
            prefNotificationKey -> {
                updateNotificationSubscriptions()
            }
            prefFontScaleKey -> {
                val intent = Intent(this, ArticleListActivity::class.java)
                finish()
                this.startActivitySafely(intent)
            }
        }
    }

    /**
     * Suspends until refreshConsents has run on the IO dispatcher; if the caller is cancelled
     * first, the cancellation is only logged.
     */
    override suspend fun handleConsentUpdate(): Unit = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.IO) {
                refreshConsents()
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation {
                JPLog.logDebug(
                    this@ArticleListActivity.getClassSimpleName(),
                    "handleConsentUpdate() cancelled"
                )
            }
        }
    }

    /**
     * The custom tab is launched from this activity's context.
     */
    override fun CustomTabsIntent.openUrl(uri: Uri) {
        launchUrl(this@ArticleListActivity, uri)
    }

    /*
     Drawer interface
     */

    override fun onSettingsSelected() {
        // Returns early if settings is already shown; otherwise an attached SettingsFragment is
        // reused before a new one is created.
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = mainFragment

            // Check if settings is already the main fragment in container
            if (fragment is SettingsFragment) {
                return@launch
            }

            val settingsFragment = supportFragmentManager.fragments.find { it is SettingsFragment } as? SettingsFragment ?: SettingsFragment()
            replaceMainFragment(settingsFragment)
        }
    }

    override fun onSearchSelected() {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = mainFragment

            // Check if search is already the main fragment in container
            if (fragment is SearchFragment) {
                return@launch
            }

            // Focus is requested before the replace, so the search field is focused when the
            // fragment comes up.
            val searchFragment = supportFragmentManager.fragments.find { it is SearchFragment } as? SearchFragment ?: SearchFragment()
            searchFragment.getFocusRequested().set(true)
            replaceMainFragment(searchFragment)
        }
    }

    override fun onDebugPageSelected(title: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = mainFragment

            // Check if debug fragment is already the main fragment in container
            if (fragment is DebugFragment) {
                return@launch
            }

            // newInstance is called with the title only when no DebugFragment is attached; a
            // reused instance keeps its old title.
            val debugFragment = supportFragmentManager.fragments.find { it is DebugFragment } as? DebugFragment ?: DebugFragment.newInstance(title)
            replaceMainFragment(debugFragment)
        }
    }

    /**
     * The shown page is left alone only when both its title and its URL match the item.
     */
    override fun onSectionItemSelected(item: SectionsItem) {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = mainFragment

            // Check main container is already filled with the desired service page.
            if (fragment is ServicePageFragment && fragment.matchServicePageOf(
                    title = item.getDisplayTitle(this@ArticleListActivity),
                    url = item.getUrlWithFallback()
                ) != null
            ) {
                return@launch
            }

            // Check if the service page fragment is already open (but might not rendered)
            val existingFragment = (supportFragmentManager.fragments.find { it is ServicePageFragment }
                    as? ServicePageFragment)

            // An attached page with a different title or URL does not match, so a new page is
            // created for the item.
            val serviceFragment =
                existingFragment?.matchServicePageOf(
                    title = item.getDisplayTitle(this@ArticleListActivity),
                    url = item.getUrlWithFallback()
                ) ?: ServicePageFragment.newInstance(
                    item.getDisplayTitle(this@ArticleListActivity),
                    item.getUrlWithFallback()
                )

            replaceMainFragment(serviceFragment)
        }
    }

    /**
     * Always builds a new menu fragment, even when the same menu is already on screen.
     */
    override fun onPodcastMenuSelected(item: SectionsItem) {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = PodcastListsMenuFragment.newInstance(item)
            replaceMainFragment(fragment)
        }
    }

    override fun onPodcastShowSelected(item: SectionsItem) {
        val url = item.url ?: return
        // Returns quietly when the URL is missing or does not give a numeric show id after
        // normalisation.
        // The url is a bare show id or a Spreaker player url holding it (show_id=...).
        val showId = (url.toIntOrNull() ?: Regex("show_id=([0-9]+)").find(url)?.groupValues?.get(1)?.toIntOrNull()) ?: return
        // Example: a url of "123" gives 123, a player url ending in "show_id=456" gives 456, and
        // "abc" returns; the call also returns if no address can be built from the id.
        val httpUrl = SpreakerShowEpisodes.Utils.getHttpUrlFromId(showId.toString()) ?: return
        // The episodes are fetched off the main thread; openPodcastList switches back to Main on
        // its own, and a null result opens nothing.
        lifecycleScope.launch(Dispatchers.Default) {
            articleListViewModel.getSpreakerShowEpisodes(httpUrl)?.let {
                openPodcastList(item.getDisplayTitle(this@ArticleListActivity), it)
            }
        }
    }

    /**
     * The dialog is shown on the UI thread; the logging part then resolves a plain web VIEW intent
     * to report which package, if any, handles links.
     */
    override fun onBrowserMissing() {
        this.runOnUiThread {
            val alert = AlertDialog.Builder(this)
                .setTitle(getString(R.string.authmanager_browser_not_supported_title))
                .setMessage(getString(R.string.authmanager_browser_not_supported_description))
                .setPositiveButton(getString(R.string.okay_button), null)
                .create()

            alert.show()
        }

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        val info = browserIntent.resolveActivityInfo(packageManager, 0)
        val packageName = info?.packageName
        val message = if (packageName != null) "Browser not supported: $packageName" else "No browser installed"
        val errorMsg = "E/${getClassSimpleName()}: $message"
        JPLog.logException(crashlytics, getClassSimpleName(), Exception(errorMsg))
    }

    override fun handleSectionSelected(item: SectionsItem, type: SectionChangeType) = openSection(item, type)

    /**
     * If an article list is already the main fragment, only its section changes and no back stack
     * entry is added; STANDARD is used unless the caller asks for another change type.
     */
    fun openSection(
        section: SectionsItem,
        sectionChangeType: SectionChangeType = SectionChangeType.STANDARD
    ) {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = mainFragment
            if (fragment is ArticleListFragment) {
                fragment.selectSection(section, sectionChangeType)
            } else {
                // Reuse an existing instance if found, else create a new one.
                val articleFragment = (supportFragmentManager.fragments.find { it is ArticleListFragment } as? ArticleListFragment)
                    ?: ArticleListFragment()

                // Every entry added by replaceMainFragment carries this name, so the inclusive pop
                // clears all of them, and the article list becomes the only remaining back stack
                // entry.
                supportFragmentManager.popBackStack(
                    "MAIN_ACTIVITY_FRAGMENT_TAG",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                replaceMainFragment(articleFragment, section, sectionChangeType)
            }
        }
    }

    fun closeDrawer() {
        binding?.drawerLayout?.closeDrawers()
    }

    /**
     * Returns early if the reading list is already shown; the title only applies when a new
     * fragment has to be created.
     */
    fun openReadingList(title: String? = null) {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = mainFragment

            // Don't open another reading list if currently opened.
            if (fragment is ReadingListFragment) {
                return@launch
            }

            val readingListFragment =
                supportFragmentManager.fragments.find { it is ReadingListFragment } as? ReadingListFragment
                    ?: ReadingListFragment.newInstance(title)

            replaceMainFragment(readingListFragment)
        }
    }

    /***
     * Drawer interface Ends.
     */

    private fun handleBackPress() {
        // Checks run in order: an open drawer closes; a home section article list finishes or
        // backgrounds the app; other screens pop the stack when it holds more than one entry;
        // everything else, including a missing fragment, returns to the front page.
        JpApplication.backPressThrottle.throttle {
            val fragment = mainFragment
            if (binding?.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                binding?.drawerLayout?.closeDrawer(GravityCompat.START)
            } else if ((fragment as? ArticleListFragment)?.isHomeSection() == true) {
                finishOrBackground()
            } else if (fragment !is ArticleListFragment && fragment != null) {
                if (supportFragmentManager.backStackEntryCount > 1) {
                    supportFragmentManager.popBackStackImmediate()
                } else {
                    openSection(frontpageSection, SectionChangeType.FORCE_EVEN_IF_SAME)
                }
            } else {
                openSection(frontpageSection, SectionChangeType.FORCE_EVEN_IF_SAME)
            }
        }
    }

    /**
     * A launcher start sends the task to the back and keeps the activity; a start from an app link
     * or from notification keys finishes the task, as does a failed moveTaskToBack.
     */
    private fun finishOrBackground() {
        val intent = intent!!
        if (!intent.isViewIntent()) {
            val extras = intent.extras
            if (extras != null && extras.hasIntentKeys()) {
                finishAndRemoveTask() // Ensures activities behind popups get resumed.
                return
            }
            if (moveTaskToBack(false)) {
                return
            }
        }

        finishAndRemoveTask() // Ensures activities behind popups get resumed.
    }

    /**
     * A VIEW action without any data does not count as an app link.
     */
    private fun Intent.isViewIntent(): Boolean {
        return action == Intent.ACTION_VIEW && data != null
    }

    /**
     * Keys are compared against the resource strings read in onCreate; a bundle holding either one
     * counts as having intent keys.
     */
    private fun Bundle.hasIntentKeys(): Boolean = containsKey(keyId) || containsKey(keyUrl)

    /**
     * Returns true only on SUCCESS; every other result code returns false, and only the first
     * failure is logged.
     */
    private fun checkGooglePlayServices(): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val resultCode = availability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!playServicesErrorLogged) {
                val error = availability.getErrorString(resultCode)
                crashlytics.log("Could not connect to Google Play Services with error code: $error")
                playServicesErrorLogged = true
            }

            return false
        }

        return true
    }

    /**
     * Notifications need the runtime permission only from API 33 (TIRAMISU) onwards, and the
     * request is made only while notifications are disabled.
     */
    fun requestNotificationPermission() {
        // If build < 33, notifications are allowed by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            // Only ask if notifications are disabled.
            !NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
        ) {
            val askedKey =
                getString(R.string.sharedpreferences_have_asked_for_notifications_permission_key)
            val sharedPreferences = this.getDefaultPreferences()

            // Only ask once. A second time if permission key is cleared.
            if (!sharedPreferences.getBoolean(askedKey, false)) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                // The flag is saved right after launching, whatever the user answers, so a later
                // resume does not prompt again.
                sharedPreferences.edit().putBoolean(askedKey, true).apply()
            }
        }
    }

    /**
     * Called only from onCreate's fresh-start branch. The repeatOnLifecycle block syncs the bottom
     * navigation every time the activity reaches STARTED, and the back stack listener resyncs it
     * and tracks a page view when an article list comes back.
     */
    fun initializeFragments() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                handleFragmentSelection(mainFragment, true)
            }
        }

        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = mainFragment
            if (fragment is ArticleListFragment) {
                lifecycleScope.launch(Dispatchers.Main) { fragment.trackPageView() }
            }
            handleFragmentSelection(fragment, true)
        }
    }

    /**
     * Reads a flag stored in the default preferences; when it has never been written, it counts as
     * not initialised.
     */
    private fun isAppInitialized(): Boolean = this.getDefaultPreferences().getBoolean(
        "appHasBeenInitiated", false
    )

    /**
     * Binds only while no live reference exists; BIND_AUTO_CREATE creates the service if needed,
     * and because binding is asynchronous, podcastService stays null until onServiceConnected
     * runs.
     */
    private fun ensurePodcastServiceBound() {
        if (podcastService == null) {
            val intent =
                PodcastService.createIntent(applicationContext)

            try {
                applicationContext.bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
            } catch (exception: Exception) {
                JPLog.logException(crashlytics, getClassSimpleName(), exception.fillInStackTrace())
            }
        }
    }

    fun isArticleViewShown(): Boolean {
        return mainFragment is ArticleViewFragment
    }

    /**
     * NONE maps to null, so every item ends up unchecked; for example READING_LIST checks only the
     * reading list item.
     */
    private fun setBottomNavSelection(bottomNavigationItemEnum: BottomNavigationItem) {
        val bottomNavigationView = bottomNavigationView ?: return
        val selectedItemId: Int? = when (bottomNavigationItemEnum) {
            BottomNavigationItem.FRONTPAGE -> R.id.navigation_bottom_frontpage
            BottomNavigationItem.LATEST_NEWS -> R.id.navigation_bottom_latest_news
            BottomNavigationItem.READING_LIST -> R.id.navigation_bottom_reading_list
            BottomNavigationItem.NONE -> null
        }

        // Allow all items to be unchecked while the selection is updated.
        bottomNavigationView.menu.setGroupCheckable(Menu.NONE, true, false)
        for (i in 0 until bottomNavigationView.menu.size()) {
            val menuItem = bottomNavigationView.menu.getItem(i)
            menuItem.isChecked = selectedItemId != null && menuItem.itemId == selectedItemId
        }
        // Exclusive checking is switched back on, so later taps again select exactly one item.
        bottomNavigationView.menu.setGroupCheckable(Menu.NONE, true, true)
    }

    /**
     * The template URL is turned into a section id; the front page and latest news ids select
     * their tabs, and any other section clears the selection.
     */
    private fun updateBottomNavForTemplate(templateUrl: String) {
        val sectionId = ArticleListViewModel.resolveSectionId(templateUrl)
        setBottomNavSelection(
            when (sectionId) {
                ArticleListViewModel.frontpageId -> BottomNavigationItem.FRONTPAGE
                ArticleListViewModel.latestNewsId -> BottomNavigationItem.LATEST_NEWS
                else -> BottomNavigationItem.NONE
            }
        )
    }

    fun hasPodcastFragment(): Boolean {
        return supportFragmentManager.fragments.find { it is PodcastFragment } != null
    }

    /**
     * A null fragment leaves the bar untouched. The flag lets a caller skip article list handling;
     * with the flag false, an article list leaves the current selection as it is.
     */
    private fun handleFragmentSelection(
        fragment: Fragment?,
        handleArticleListFragment: Boolean
    ) {
        if (fragment == null) return

        when (fragment) {
            is ReadingListFragment -> {
                setBottomNavSelection(BottomNavigationItem.READING_LIST)
            }
            is ArticleListFragment -> {
                if (handleArticleListFragment) {
                    updateBottomNavForTemplate(fragment.getCurrentSectionUrl())
                }
            }
            else -> {
                setBottomNavSelection(BottomNavigationItem.NONE)
            }
        }
    }

    fun handleReadingListFragment(fragment: ReadingListFragment) {
        handleFragmentSelection(fragment, false)
    }

    /**
     * The snackbar is indefinite and sets the flag before it is shown; its action completes the
     * update, and dismissal clears the flag and removes its own callback.
     */
    internal fun showAppUpdateSnackbar() {
        isUpdateInProgress.set(true)
        val coordinatorLayout = coordinatorLayout ?: return
        val snackbar = Snackbar.make(
            coordinatorLayout,
            getString(R.string.app_update_ready_text),
            Snackbar.LENGTH_INDEFINITE
        ).apply {
            setAction(getString(R.string.app_update_ready_action_text)) {
                lifecycleScope.launch(Dispatchers.Main) { completeAppUpdate(this@ArticleListActivity) }
            }

            addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    isUpdateInProgress.set(false)
                    super.onDismissed(transientBottomBar, event)
                    removeCallback(this)
                }
            })
        }

        snackbar.styled().show()
    }

    /**
     * Example: while the update snackbar is shown, showSnackbarRes(id) shows nothing, but
     * showSnackbarRes(id, true) still shows the message.
     */
    fun showSnackbarRes(@StringRes stringId: Int, overrideBlockSnackbarsForInAppUpdate: Boolean = false) {
        if (!isUpdateInProgress.get() || overrideBlockSnackbarsForInAppUpdate) {
            val message = getString(stringId)
            showMessage(message)
        }
    }

    fun showSnackbar(message: String, overrideBlockSnackbarsForInAppUpdate: Boolean = false) {
        if (!isUpdateInProgress.get() || overrideBlockSnackbarsForInAppUpdate) showMessage(message)
    }

    // The message in a snackbar on the main layout (Context.showMessage hands its messages to showSnackbar).
    private fun showMessage(message: String) {
        coordinatorLayout?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).styled().show() }
    }

    /**
     * Offline fetch modes stay silent, so cached loads on start or recreation never raise a
     * snackbar.
     */
    private fun showSyncMessage(syncMethod: FetchMode, @StringRes stringId: Int) {
        when (syncMethod) {
            FetchMode.OFFLINE, FetchMode.OFFLINE_WITH_FALLBACK -> {
                // Do nothing
            }
            else -> showSnackbarRes(stringId)
        }
    }

    /**
     * The sync runs first; the current section is then read on the main thread and reloaded for OK
     * and CACHE, and the result is returned without waiting for the message coroutines.
     */
    suspend fun refreshData(syncMethod: FetchMode): SyncResult {
        JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($syncMethod), before articleListViewModel.refreshData($syncMethod)")
        val result = articleListViewModel.refreshData(syncMethod)
        JPLog.logDebug(
            "SYNC_DEBUG_LOG",
            "refreshData($syncMethod), after articleListViewModel.refreshData($syncMethod): $result",
        )

        val currentSectionURL: String? =
            withContext(Dispatchers.Main) {
                (mainFragment as? ArticleListFragment)?.getCurrentSectionUrl()
            }

        JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($syncMethod), currentSectionURL: $currentSectionURL")

        when (result) {
            SyncResult.OK -> {
                // Null when the main fragment is not an article list, in which case no content is
                // reloaded.
                if (currentSectionURL != null) {
                    articleListViewModel.loadContent(currentSectionURL, true)
                }

                // Success also goes through showSyncMessage, to show latest_update_time. Messages are
                // launched on lifecycleScope, so this function does not wait for them.
                lifecycleScope.launch(Dispatchers.Main) {
                    showSyncMessage(syncMethod = syncMethod, stringId = R.string.latest_update_time)
                }
            }

            SyncResult.CACHE -> {
                if (currentSectionURL != null) {
                    articleListViewModel.loadContent(currentSectionURL, true)
                }

                lifecycleScope.launch(Dispatchers.Main) {
                    showSyncMessage(syncMethod = syncMethod, stringId = R.string.loading_cache)
                }
            }

            SyncResult.NO_NET -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    showSyncMessage(syncMethod = syncMethod, stringId = R.string.loading_no_internet)
                }
            }

            SyncResult.GENERAL_ERROR,
            SyncResult.TIMEOUT,
            -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    showSyncMessage(syncMethod = syncMethod, stringId = R.string.loading_general_error)

                    checkGooglePlayServices()
                }
            }

            // An ignored request produces no message and is only reported to Crashlytics as an
            // exception.
            SyncResult.IGNORED -> {
                val exception =
                    IllegalStateException("refreshData sync request ignored (syncMethod: $syncMethod).").fillInStackTrace()
                JPLog.logException(Firebase.crashlytics, getClassSimpleName(), exception)
            }
        }

        JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($syncMethod), before resume")
        return result
    }

    /**
     * The scope is not tied to the activity's lifecycle, so the refresh keeps running if the
     * activity is destroyed in the meantime.
     */
    fun refreshDataIfViewModelIsInitialized() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            JPLog.logDebug("SYNC_DEBUG_LOG", "refreshDataIfViewModelIsInitialized(), before refreshData(FetchMode.OFFLINE_WITH_FALLBACK)")

            val syncResult = refreshData(FetchMode.OFFLINE_WITH_FALLBACK)

            JPLog.logDebug(
                "SYNC_DEBUG_LOG",
                "refreshDataIfViewModelIsInitialized(), after refreshData(FetchMode.OFFLINE_WITH_FALLBACK): $syncResult"
            )
        }
    }

    /**
     * Local logo menu types win over everything else. Otherwise a non-blank title is shown unless
     * an image is asked for; for example, updateToolbar("Sport") shows the title with the up
     * indicator, while a blank title or showToolbarImage true shows the default logo.
     */
    fun updateToolbar(title: String?, showToolbarImage: Boolean = false, menuItemType: String? = null) {
        fun showLogoImage(@DrawableRes drawableId: Int) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            toolbarBinding?.let {
                it.toolbarLogo.visibility = View.GONE
                it.toolbarLocalLogo.setImageResource(drawableId)
                it.toolbarLocalLogo.visibility = View.VISIBLE
            }
        }

        fun showDefaultLogo() {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            toolbarBinding?.let {
                it.toolbarLogo.visibility = View.VISIBLE
                it.toolbarLocalLogo.visibility = View.GONE
            }
        }

        fun showToolbarTitle(title: String) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            toolbarBinding?.let {
                it.toolbarLogo.visibility = View.GONE
                it.toolbarLocalLogo.visibility = View.GONE
            }
            supportActionBar?.title = title
        }

        when (menuItemType) {
            "JP_LOKAL_VIBORG" -> {
                showLogoImage(R.drawable.ic_jp_viborg_logo)
                return
            }
            "JP_LOKAL_RANDERS" -> {
                showLogoImage(R.drawable.ic_jp_randers_logo)
                return
            }
            "JP_LOKAL_HORSENS" -> {
                showLogoImage(R.drawable.ic_jp_horsens_logo)
                return
            }
            "JP_LOKAL_VEJLE" -> {
                showLogoImage(R.drawable.ic_jp_vejle_logo)
                return
            }
        }

        if (!showToolbarImage && title != null && !title.isBlank()) {
            showToolbarTitle(title)
        } else {
            showDefaultLogo()
        }
    }

    /**
     * Any exception from stopService is swallowed, so callers never fail here.
     */
    private fun stopPodcastServiceIntent() {
        try {
            stopService(PodcastService.createIntent(applicationContext))
        } catch (exception: Exception) {
            // Ignore
        }
    }

    /**
     * Unbinds only while a live reference exists, and clears that reference first, so a second
     * call does nothing.
     */
    private fun unbindPodcastService() {
        if (podcastService != null) {
            podcastServiceReference?.clear()

            try {
                applicationContext.unbindService(serviceConnection)
            } catch (exception: Exception) {
                // Ignore
            }
        }
    }

    private fun getPodcastFragment(): PodcastFragment {
        return supportFragmentManager.fragments.find { it is PodcastFragment } as? PodcastFragment
            ?: PodcastFragment()
    }

    /**
     * The player replaces whatever is in the media container and is never put on the back stack,
     * so back presses do not close it.
     */
    fun showPodcastFragment() {
        lifecycleScope.launch(Dispatchers.Main) {
            val podcastFragment = getPodcastFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.mediaplayer_fragment_container,
                podcastFragment,
                "MAIN_ACTIVITY_MEDIA_FRAGMENT_TAG"
            )
            transaction.disallowAddToBackStack()
            transaction.commit()
        }
    }

    /**
     * Does nothing if no PodcastFragment is attached.
     */
    private fun removePodcastFragment() {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragment = supportFragmentManager.fragments.find {
                it is PodcastFragment
            } as? PodcastFragment ?: return@launch

            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * The menu's list view is taken as the NavigationView's first child; if that child is not a
     * NavigationMenuView, nothing changes.
     */
    fun disableNavigationScrollbar(navigationView: NavigationView?) {
        val navigationMenuView: NavigationMenuView? =
            navigationView?.getChildAt(0) as? NavigationMenuView
        navigationMenuView?.isVerticalScrollBarEnabled = false
    }

    /**
     * Each control binds if needed; when the connection has not completed yet, podcastService is
     * null and that one press is dropped.
     */
    fun playPodcast() {
        shortThrottle.throttle {
            ensurePodcastServiceBound()
            podcastService?.play()
        }
    }

    fun pausePodcast() {
        shortThrottle.throttle {
            ensurePodcastServiceBound()
            podcastService?.pause()
        }
    }

    fun playPodcastNext() {
        shortThrottle.throttle {
            ensurePodcastServiceBound()
            podcastService?.fastForward()
        }
    }

    fun playPodcastPrevious() {
        shortThrottle.throttle {
            ensurePodcastServiceBound()
            podcastService?.rewind()
        }
    }

    /**
     * The service is stopped before the player fragment is removed.
     */
    fun stopPodcastAndClose() {
        shortThrottle.throttle {
            ensurePodcastServiceBound()
            podcastService?.stop()
            removePodcastFragment()
        }
    }

    fun stopPodcastPlayback() {
        shortThrottle.throttle {
            ensurePodcastServiceBound()
            podcastService?.restart()
        }
    }

    /**
     * Offline, only the no-internet message is shown; online, the service is bound, the player is
     * shown and the service is started with the episode in its intent.
     */
    fun playEpisode(podcastEpisode: PodcastEpisode) {
        shortThrottle.throttle {
            if (NetworkConnectivityMonitor.isConnected()) {
                ensurePodcastServiceBound()
                showPodcastFragment()
                startService(PodcastService.createIntent(applicationContext, podcastEpisode))
            } else {
                showSnackbarRes(R.string.loading_no_internet)
            }
        }
    }

    /**
     * A new VideoFragment is added unless the fragment under the media tag is a VideoFragment for
     * the same URL; nothing happens when offline.
     */
    fun playVideo(url: String) {
        shortThrottle.throttle {
            if (NetworkConnectivityMonitor.isConnected()) {
                val fragment = mediaFragment as? VideoFragment
                if (fragment?.getUrlArgument() != url) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.add(
                        VideoFragment.newInstance(url),
                        "FULLSCREEN_DIALOG_FRAGMENT_TAG"
                    )
                    transaction.disallowAddToBackStack()
                    transaction.commit()
                }
            }
        }
    }

    fun openPodcastList(title: String?, spreakerShowEpisodes: SpreakerShowEpisodes) {
        lifecycleScope.launch(Dispatchers.Main) {
            replaceMainFragment(PodcastListFragment.newInstance(title, spreakerShowEpisodes))
        }
    }

    /**
     * An open image viewer is dismissed first, so the article is not hidden behind it.
     */
    fun openArticle(
        articleId: String,
        entityRef: AnalyticsTracker.ArticleEntityRef? = null
    ) {
        lifecycleScope.launch(Dispatchers.Main) {
            val fragments = supportFragmentManager.fragments

            val imageFragmentOpened = fragments.find { it is ImageViewFragment } as? ImageViewFragment
            imageFragmentOpened?.dismiss()

            val articleFragment = ArticleViewFragment.newInstance(articleId, entityRef)

            replaceMainFragment(articleFragment)
        }
    }

    /**
     * Suspends only until the commit is scheduled, not until it has run; an article list gets its
     * section before the transaction, and every entry uses the same back stack name that
     * openSection pops.
     */
    private suspend fun replaceMainFragment(
        fragment: Fragment,
        section: SectionsItem? = null,
        sectionChangeType: SectionChangeType = SectionChangeType.FORCE_EVEN_IF_SAME
    ): Unit = coroutineScope {
        suspendCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                if (fragment is ArticleListFragment && section != null) {
                    fragment.selectSection(section, sectionChangeType)
                }
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_fragment_container, fragment, "MAIN_ACTIVITY_FRAGMENT_TAG")
                    .addToBackStack("MAIN_ACTIVITY_FRAGMENT_TAG")
                    .commit()
                continuation.resume(Unit)
            }
        }
    }

    /**
     * The check and the front page switch both run on the main thread, where the fragment list is
     * read.
     */
    private suspend fun replaceFragmentWithArticleListFragmentIfWanted(): Unit = coroutineScope {
        suspendCoroutine<Unit> { continuation ->
            JPLog.logDebug(
                this@ArticleListActivity.getClassSimpleName(),
                "replaceFragmentWithArticleListFragmentIfWanted() before shouldOpenArticleListFragment()."
            )
            launch(Dispatchers.Main) {
                if (shouldOpenArticleListFragment()) {
                    openSection(frontpageSection, SectionChangeType.FORCE_EVEN_IF_SAME)
                }
                continuation.resume(Unit)
            }
        }
    }

    /**
     * True when only article lists and drawer menus are attached, or nothing at all; for example,
     * an attached SearchFragment makes it false.
     */
    private fun shouldOpenArticleListFragment(): Boolean {
        return supportFragmentManager.fragments
            .filter { it !is ArticleListFragment && it !is DrawerMenuFragment }
            .isEmpty()
    }

    /**
     * Only fragments currently shown receive the state: the article view gets the state code, the
     * podcast list gets the position, and the player gets the whole state object.
     */
    internal fun updatePlaybackState(playbackState: PlaybackStateCompat) {
        val mainFragment = mainFragment
        // Update article view with playbackState if it's on display
        (mainFragment as? ArticleViewFragment)?.updatePlaybackState(playbackState.state)

        // Update podcast list with playbackState if it's on display
        (mainFragment as? PodcastListFragment)?.updatePlaybackPosition(playbackState.position)

        // Update podcast screen with playbackState if it's on display.
        val fragment = supportFragmentManager.fragments.find { it is PodcastFragment } as? PodcastFragment
        fragment?.updatePlaybackState(playbackState)
    }

    /**
     * Does nothing while the service is not connected; reading playbackState also starts a bind.
     */
    fun refreshPlaybackState() {
        val playbackState = playbackState ?: return
        updatePlaybackState(playbackState)
    }

    fun updatePosition(position: Long) {
        // Update ArticleView Controls
        (mainFragment as? ArticleViewFragment)?.updatePlaybackPosition(position)

        // Update PodcastList Controls
        (mainFragment as? PodcastListFragment)?.updatePlaybackPosition(position)
    }

    /**
     * Both keys are read and logged, but only articleId decides whether an article opens.
     */
    private fun handleIntentExtras(extras: Bundle) {
        var articleId: String? = null
        var articleUrl: String? = null

        for (key in extras.keySet()) {
            when (key) {
                "articleId" -> articleId = extras.getString(key)
                "articleUrl" -> articleUrl = extras.getString(key)
            }
        }

        JPLog.logDebug(getClassSimpleName(), "articleId: $articleId")
        JPLog.logDebug(getClassSimpleName(), "articleUrl: $articleUrl")

        val id = articleId?.extractArticleOrAnyId(false)

        JPLog.logDebug(getClassSimpleName(), "id: $id")

        // The initial data is loaded without switching to the article list, and the article is
        // opened tagged with a notification reference.
        if (id != null) {
            fetchInitialData(startArticleList = false)
            lifecycleScope.launch(Dispatchers.Main) {
                openArticle(id, AnalyticsTracker.ArticleEntityRef.NOTIFICATION)
            }
        }
    }

    /**
     * Unlike the extras path, the id is taken from the whole link string; a link without a
     * recognisable id is ignored.
     */
    private fun handleAppLinkData(appLinkData: Uri) {
        val id = appLinkData.toString().extractArticleId(false, this)
        if (id != null) {
            fetchInitialData(startArticleList = false)
            lifecycleScope.launch(Dispatchers.Main) {
                openArticle(id, AnalyticsTracker.ArticleEntityRef.APPLINK)
            }
        }
    }

    /**
     * Runs without waiting and outside the activity's lifecycle; with startArticleList true, the
     * front page opens after the data is loaded, and only if no other screen is attached.
     */
    fun fetchInitialData(startArticleList: Boolean = true, isAlreadyRunning: Boolean = true) {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            articleListViewModel.getInitialData(startArticleList, isAlreadyRunning)
            if (startArticleList) {
                replaceFragmentWithArticleListFragmentIfWanted()
            }
        }
    }

    /**
     * Returns null without loading anything when the binding is absent.
     */
    suspend fun showBrandingImage(imageUrl: String?): Unit? = binding?.loadBrandingImage(imageUrl)

    suspend fun hideBrandingImage(): Unit? = binding?.clearBrandingImage()

    fun setToolbarBackgroundColor(color: Int) {
        toolbarBinding?.root?.setBackgroundColor(color)
    }

    fun setLiftOnScroll(shouldLiftOnScroll: Boolean) {
        binding?.appBarLayout?.isLiftOnScroll = shouldLiftOnScroll
    }

    /**
     * The divider under the status message is used when the branding header is visible; otherwise
     * the plain brand divider is used.
     */
    fun setDividerBrandVisibility(hide: Boolean = false) {
        val binding = binding ?: return
        val activeDivider =
            if (binding.brandingHeader.visibility == View.VISIBLE) binding.dividerBrandStatusMessage else binding.dividerBrand

        activeDivider.visibility = if (hide) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Both dividers are coloured, so switching between them keeps the same colour.
     */
    fun setDividerColor(color: Int) {
        val binding = binding ?: return
        ViewLayoutUtils.setBackgroundColor(resources, binding.dividerBrand, color)
        ViewLayoutUtils.setBackgroundColor(resources, binding.dividerBrandStatusMessage, color)
    }

    /** Shows the "added to reading list" pop-up over the reading list tab (the holder has stored the article). */
    fun addToReadingList(articleId: String?) {
        lifecycleScope.launch { binding?.showReadingListAdded(null) }
    }

    /** Shows the short badge for an article taken off the reading list. */
    fun removeFromReadingList() {
        lifecycleScope.launch { binding?.showBadgeLayout() }
    }

    /** Refreshes which articles are in the reading list after the list screen changed it. */
    fun updateReadingList() {
        // Loads the first page (index 0) online, falling back as the fetch mode allows; the job is
        // cancelled if the activity is destroyed.
        lifecycleScope.launch { ReadingListRepositoryProvider(applicationContext).repository.fetchReadingListPage(0, FetchMode.ONLINE_WITH_FALLBACK) }
    }

    /** Returns the app bar to its start state (colour, lift); a given search view model drops its results. */
    fun resetState(searchViewModel: SearchViewModel?) {
        setToolbarBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setLiftOnScroll(liftOnScrollEnabled)
        searchViewModel?.applyResults(emptyList())
    }

    /** Opens the consent settings (the consent management's dialog). */
    fun showConsentSettings() {
        consentManagementOrNull()?.showCmp(WeakReference<Context?>(this))
    }

    /**
     * Weak references let holders reach the view models without keeping them alive.
     */
    fun searchViewModelReference(): WeakReference<SearchViewModel> = WeakReference(searchViewModel)

    fun articleListViewModelReference(): WeakReference<ArticleListViewModel> = WeakReference(articleListViewModel)

    /**
     * Returns null when injection has not happened yet, so lifecycle callbacks never touch an
     * uninitialised field.
     */
    private fun consentManagementOrNull(): AbstractConsentManagement? {
        return try {
            if (::consentManagement.isInitialized) consentManagement else null
        } catch (e: Exception) {
            JPLog.logException(crashlytics, getClassSimpleName(), e.fillInStackTrace(), "")
            null
        }
    }

    /**
     * Without consent management this returns quietly; otherwise the check runs through
     * longThrottle.
     */
    fun refreshConsents() {
        val consent = consentManagementOrNull() ?: return
        longThrottle.throttle {
            consent.checkConsents(this@ArticleListActivity)
        }
    }

    /**
     * Subscriptions are brought in line with the stored setting first; later changes then arrive
     * through onSharedPreferenceChanged.
     */
    private fun initPreferences() {
        updateNotificationSubscriptions()
        this.getDefaultPreferences().registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Returns this page only when both title and URL are equal; a mismatch of either, including
     * one null and one not, returns null.
     */
    private fun ServicePageFragment.matchServicePageOf(title: String?, url: String?): ServicePageFragment? {
        return if (this.title != title || this.url != url) null else this
    }

    /**
     * Launches its work and returns at once; the install listener is registered before the flow
     * starts, so the progress of a flexible download reaches it.
     */
    suspend fun checkForAppUpdate(updateType: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val appUpdateInfo = appUpdateManager.requestAppUpdateInfo()
                val typeName = when (updateType) {
                    AppUpdateType.FLEXIBLE -> "FLEXIBLE"
                    AppUpdateType.IMMEDIATE -> "IMMEDIATE"
                    else -> "Unknown"
                }
                Log.i("INAPP_LOG_TAG", "An update was requested. Type: $typeName")
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(updateType)
                ) {
                    Log.i("INAPP_LOG_TAG", "An update was available.")
                    appUpdateManager.registerListener(installStateListener)
                    launchUpdateFlow(appUpdateInfo, updateType)
                }
            } catch (e: Exception) {
                Log.i("INAPP_LOG_TAG", "Update failed.", e)
                JPLog.logException(crashlytics, "INAPP_LOG_TAG", e.fillInStackTrace())
            }
        }
    }

    /**
     * The type is recorded before the flow starts; failures, whether thrown or reported by the
     * task, are logged to Crashlytics and never rethrown.
     */
    private fun launchUpdateFlow(updateInfo: AppUpdateInfo, updateType: Int) {
        requestedUpdateType = updateType
        try {
            val task = appUpdateManager.startUpdateFlow(
                updateInfo,
                this,
                AppUpdateOptions.newBuilder(updateType).build()
            )
            task.addOnSuccessListener { resultCode ->
                Log.i("INAPP_LOG_TAG", "Update flow finished with result $resultCode for type $updateType.")
            }.addOnFailureListener { exception ->
                Log.i("INAPP_LOG_TAG", "Update failed.", exception)
                JPLog.logException(crashlytics, "INAPP_LOG_TAG", exception.fillInStackTrace())
            }
        } catch (e: Exception) {
            JPLog.logException(crashlytics, "INAPP_LOG_TAG", e.fillInStackTrace(), "Update failed.")
        }
    }

    /**
     * Resolves the string resource and shows it as a short toast.
     */
    fun showToast(@StringRes stringId: Int) {
        showToast(getString(stringId))
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing if the input method service cannot be obtained.
     */
    fun hideKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Always builds a new list fragment, and adds a back stack entry like the other screens.
     */
    fun showSpreakerEpisodes(title: String, podcastShowEpisodes: SpreakerShowEpisodes) {
        lifecycleScope.launch {
            val fragment = PodcastListFragment.newInstance(title, podcastShowEpisodes)
            replaceMainFragment(fragment)
        }
    }

    // Handles the result code of an in-app update flow; type 0 is flexible, type 1 is immediate.
    private fun onUpdateResult(type: Int): (Int?) -> Unit = { resultCode ->
        when (type) {
            // Flexible results are only logged; other result codes fall through without any
            // action.
            AppUpdateType.FLEXIBLE -> {
                when (resultCode) {
                    RESULT_OK -> Log.i("INAPP_LOG_TAG", "Flexible update succeeded.")
                    RESULT_CANCELED -> Log.i("INAPP_LOG_TAG", "Flexible update was canceled.")
                    ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> Log.d("INAPP_LOG_TAG", "Flexible update failed.")
                }
            }

            AppUpdateType.IMMEDIATE -> {
                when (resultCode) {
                    // Cancelling an immediate update finishes and removes the task, so the app
                    // does not stay open without the update.
                    RESULT_CANCELED -> {
                        JPLog.logDebug("INAPP_LOG_TAG", "Immediate update was canceled.")
                        finishAndRemoveTask()
                    }

                    ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> Log.d("INAPP_LOG_TAG", "Immediate update failed.")
                    else -> Log.d("INAPP_LOG_TAG", "Immediate update succeeded.")
                }
            }

            else -> {
                // Reached for any type other than FLEXIBLE or IMMEDIATE; it is only logged.
                Log.e("INAPP_LOG_TAG", "Unknown type: $type")
            }
        }
    }
}
