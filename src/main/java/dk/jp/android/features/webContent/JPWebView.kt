/*
 * Hosts article web content, either an HTML snippet or a URL, in a WebView that sizes itself to
 * the page and swaps in loading, offline/error and consent placeholders from its parent frame's
 * binding. The storage layer drives it through StorageView callbacks: cacheContent stores a
 * WebContentBlock, and restoreState runs loadContentWithConsent, which checks consent, prepares
 * settings and clients, and loads the block. Page height comes back from JavaScript through
 * WebViewResizerBridge.processHeight into setDesiredHeight, which keeps a separate height for each
 * orientation. ResizingWebViewClient marks the load finished, polls progress and routes link taps.
 * Delayed Handler posts on the WebView's looper re-measure the page and retry a stalled load once
 * after 25 seconds.
 */
package dk.jp.android.features.webContent

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.FullscreenDialogFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor

import dk.jp.android.databinding.WebContentFrameBinding

import app.article.blocks.WebContentBlock
import article.html.ArticleContentHtmlParser
import dk.jp.android.features.recyclerViewViewStorage.StorageView
import dk.jp.android.features.recyclerViewViewStorage.StorageViewItem
import app.analytics.JpTracking
import app.analytics.getArticleListActivity
import app.analytics.getCoroutineScope
import app.analytics.viewScope
import app.analytics.openUrl
import app.analytics.detachFromParent
import app.analytics.toVisibility
import consent.AbstractConsentManagement
import dagger.hilt.android.AndroidEntryPoint
import webview.WebViewHeights

import app.AuthConstants
import dk.jp.android.R.dimen as ResDimen
import dk.jp.android.R.string as StringResources

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.analytics.showMessage

import javax.inject.Inject

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Dependencies arrive through Hilt field injection after construction, so code that may run early
 * guards its access: the consent check uses isInitialized and the user agent read sits in a try
 * block.
 */
@AndroidEntryPoint(WebView::class)
class JPWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Hilt_JPWebView(context, attrs, defStyleAttr), StorageView {

    @Inject
    lateinit var abstractConsentManagement: AbstractConsentManagement

    @Inject
    lateinit var jpTracking: JpTracking

    /**
     * Recomputed on each read from the current orientation's entry in layoutParamsFor;
     * updateDesiredHeight treats a value of zero or below as not yet sized.
     */
    private val calculatedHeight: Int
        get() = layoutParamsFor(resources.configuration.orientation).height()

    /**
     * The block last given to cacheContent or loadContentWithConsent. The retry button,
     * restoreState and the 25-second retry reload from it, and processHeight may replace it with
     * rewritten HTML.
     */
    private var cachedContent: WebContentBlock? = null
    /**
     * Counts invalidate calls while canCheckForElementLoad is set. It is capped at 10 and not
     * reset here, so once it has reached 10, the next flagged invalidate re-measures at once.
     */
    private var invalidateCount: Int = 0
    private val consentPlaceholder: View?
        get() = webContentFrameBinding?.consentPlaceholder
    /**
     * True while the FullscreenDialogFragment added by onShowCustomView is in the activity's
     * fragment manager; height requests and bridge answers are skipped during that time.
     */
    private val inFullscreen: Boolean
        get() {
            return mainActivity?.supportFragmentManager?.findFragmentByTag(FULLSCREEN_DIALOG_FRAGMENT_TAG) != null
        }
    /**
     * Set by checkProgress once progress reaches 100 and cleared by errors, consent denial,
     * destroy and, for HTML loads, resume; while it is true, finger-up touches schedule a
     * re-measure.
     */
    var finishedRendering: Boolean = false
    /**
     * Set by checkProgress when progress reaches 100 and cleared at each new load; while it is
     * set, invalidate can trigger one extra height request.
     */
    var canCheckForElementLoad: Boolean = false
    /**
     * Per-orientation heights start as WRAP_CONTENT (-2). setCalculatedHeight fills the plain
     * heights and recordMeasuredHeight fills the measured ones, so after a rotation the view
     * reuses the height found for that orientation.
     */
    private var landscapeHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var landscapeMeasuredHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Set by loadHtml. While it is true, heights stay WRAP_CONTENT, the loading placeholder stays
     * hidden and the offline check in prepareWebView is skipped.
     */
    var loadingFromHtmlBlock: Boolean = false
        private set

    private val loadingFromUrl: Boolean
        get() = !loadingFromHtmlBlock

    private val loadingPlaceholder: View?
        get() = webContentFrameBinding?.loadingPlaceholder
    /**
     * Handlers post to the thread that owns the WebView: webViewLooper on Android P and later, and
     * the main looper before that.
     */
    private val looper: Looper
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                webViewLooper
            } else {
                Looper.getMainLooper()
            }
        }

    /**
     * Null when no ActivityManager is available; loadContent refuses to load only when this is
     * exactly true.
     */
    private val lowMemory: Boolean?
        get() {
            val activityManager: ActivityManager? = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memoryInfo: ActivityManager.MemoryInfo? = if (activityManager == null) { null } else { ActivityManager.MemoryInfo() }
            activityManager?.getMemoryInfo(memoryInfo)
            return memoryInfo?.lowMemory
        }
    private val mainActivity: ArticleListActivity?
        get() {
            return parentView?.context?.getArticleListActivity()
        }
    /**
     * Becomes true through setupLoadingPlaceholder(true), called from onPageFinished or from a
     * bridge height answer. The 25-second timer and the end of progress polling show the error
     * only while it is still false.
     */
    private var loadFinished: Boolean = false
    private val offlinePlaceholder: View?
        get() = webContentFrameBinding?.offlinePlaceholder
    private var portraitHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var portraitMeasuredHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Allows one HTML rewrite in processHeight; loadContentWithConsent and enableHeightCheck set
     * it again.
     */
    private var resizeRefreshEnabled: Boolean = true
    private val parentView: View?
        get() = parent as? View
    /**
     * Permits one automatic reload when the 25-second timer finds the load unfinished. It starts
     * true and is re-armed by the retry button and by consent denial.
     */
    private var retryPending: Boolean = true
    /**
     * Binds the parent view afresh on each access, so the placeholders are reachable only while
     * the WebView sits in a web content frame; otherwise each placeholder access yields null and
     * is skipped.
     */
    private val webContentFrameBinding
        get() = (parent as? View)?.let(WebContentFrameBinding::bind)

    /**
     * HTML loads always report WRAP_CONTENT as their height so the page's own size wins, but the
     * measured height is still picked per orientation. Any orientation other than landscape reads
     * the portrait values.
     */
    fun layoutParamsFor(viewOrientation: Int): WebViewHeights {
        val height = if (loadingFromHtmlBlock) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else if (viewOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeHeight
        } else {
            portraitHeight
        }
        val measuredHeight = if (viewOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMeasuredHeight
        } else {
            portraitMeasuredHeight
        }
        return WebViewHeights(height, measuredHeight)
    }

    /**
     * Orientations other than landscape and portrait, such as undefined, store nothing.
     */
    private fun setCalculatedHeight(desiredHeight: Int) {
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                landscapeHeight = if (loadingFromHtmlBlock) {
                    // don't restrict height
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else desiredHeight
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                portraitHeight = if (loadingFromHtmlBlock) {
                    // don't restrict height
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else desiredHeight
            }
        }
    }

    /**
     * The offline placeholder doubles as the general error view: it gets the message text and a
     * retry button, and the WebView turns INVISIBLE so it keeps its layout space. Both load flags
     * are cleared so the timers treat the content as not loaded.
     */
    private fun setupErrorPlaceholder(errorMessageId: Int = StringResources.loading_general_error) {
        loadingPlaceholder?.visibility = View.GONE
        consentPlaceholder?.visibility = View.GONE
        offlinePlaceholder?.run {
            webContentFrameBinding?.also {
                it.errorText.text = context.getString(errorMessageId)
                it.retryButton.setOnClickListener { onRetryClick(it) }
            }
            visibility = View.VISIBLE
        }
        visibility = View.INVISIBLE
        loadFinished = false
        finishedRendering = false
    }

    /**
     * The spinner and the web view get opposite visibility flags: HTML loads and finished loads
     * show the web view at once, while an unfinished URL load shows the spinner. The height is
     * updated first so the view has a size before it becomes visible.
     */
    private fun setupLoadingPlaceholder(hasLoadedSuccessfully: Boolean) {
        val loadingDisabled: Boolean = hasLoadedSuccessfully || loadingFromHtmlBlock

        updateDesiredHeight()
        loadingPlaceholder?.visibility = (!loadingDisabled).toVisibility()
        offlinePlaceholder?.visibility = View.GONE
        consentPlaceholder?.visibility = View.GONE
        visibility = loadingDisabled.toVisibility()
        loadFinished = hasLoadedSuccessfully
    }

    /**
     * Resolves to true when the usercentricsEnabled flag is off, when the block opens in a
     * browser, or when the injected consent manager reports consent; the isInitialized check keeps
     * a manager that is not yet injected from throwing. The check runs on the main dispatcher and
     * the caller suspends until it resumes.
     */
    suspend fun checkConsentAsync(): Boolean {
        return coroutineScope {
            suspendCancellableCoroutine { continuation: CancellableContinuation<Boolean> ->
                launch(Dispatchers.Main) {
                    continuation.resume(
                        AuthConstants.usercentricsEnabled.not()
                                || cachedContent?.openInBrowser == true
                                || (::abstractConsentManagement.isInitialized && abstractConsentManagement.hasConsent())
                    )
                }
                // A cancellation with a cause is logged; a plain cancellation passes null and is
                // ignored.
                continuation.invokeOnCancellation {
                    if (it != null) JPLog.logException(Firebase.crashlytics, TAG, it.fillInStackTrace())
                }
            }
        }
    }

    // load as a HTML text
    private fun loadHtml(htmlString: String) {
        // Reset first so that state left by an earlier load cannot mark this one finished or
        // trigger invalidate-based checks.
        loadFinished = false
        canCheckForElementLoad = false

        loadingFromHtmlBlock = true

        if (prepareWebView()) {
            // The base URL gives the snippet an origin. Known embed hosts are matched by substring
            // in the markup; otherwise the desktoplink_host resource is used, and a blank resource
            // leaves the base URL null.
            val baseUrl: String? = when {
                htmlString.contains("instagram.com") -> "https://www.instagram.com"
                htmlString.contains("twitter.com") -> "https://www.twitter.com"
                htmlString.contains("https://modules.wearehearken.eu") -> "https://modules.wearehearken.eu"
                else -> {
                    val desktopHost = resources.getString(StringResources.desktoplink_host).ifBlank { null }
                    if (desktopHost != null) "https://${desktopHost}" else null
                }
            }
            loadDataWithBaseURL(baseUrl, htmlString, "text/html", null, null)
        }
    }

    // load static url
    fun loadUrlContent(url: String) {
        loadFinished = false
        canCheckForElementLoad = false
        // Unlike loadHtml, this does not set loadingFromHtmlBlock, so the flag keeps whatever
        // value an earlier HTML load left.
        if (prepareWebView()) {
            loadUrl(url)
        }
    }

    private fun loadContent(block: WebContentBlock) {
        // Under low memory the error placeholder is shown and nothing loads; the retry button can
        // try again later.
        if (lowMemory == true) {
            setupErrorPlaceholder()
            return
        }

        val html: String? = block.html
        val contentUrl: String? = block.url
        // HTML wins when a block carries both; a block with neither loads nothing and keeps the
        // current placeholders.
        when {
            html != null -> loadHtml(html)
            contentUrl != null -> loadUrlContent(contentUrl)
        }
    }

    private fun updateDesiredHeight() {

        // Fills in a fallback only when no positive height is stored for this orientation.
        if (calculatedHeight <= 0) {
            // Portrait uses the screen width and landscape uses the screen height. For example, a
            // 1080 px side gives ceil(1080 × 9 / 16) = ceil(607.5) = 608 px; HTML loads pass
            // WRAP_CONTENT instead.
            val pixelSize = when (resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> resources.displayMetrics.heightPixels
                else -> resources.displayMetrics.widthPixels
            }
            // use a 9:16 ratio of the screen side
            setDesiredHeight(when {
                loadingFromHtmlBlock -> {
                    // don't restrict height
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
                else -> ceil(pixelSize * 9f / 16f).roundToInt()
            })
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun prepareWebView(): Boolean {
        // A failure while reading jpTracking or setting the user agent is logged and does not stop
        // the load.
        try {
            val userAgent = jpTracking.userAgent
            if (userAgent != null && settings.userAgentString != userAgent) {
                settings.userAgentString = userAgent
            }
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, TAG, e.fillInStackTrace())
        }

        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Only URL loads need the network check. An HTML snippet can render offline, so it still
        // loads without a connection.
        if (loadingFromUrl && NetworkConnectivityMonitor.isConnected().not()) {
            setupErrorPlaceholder(StringResources.webview_missing_internetconnection)
            return false
        }

        // The spinner is shown before the clients are attached, so it covers the view until
        // onPageFinished or a bridge answer sets the loaded state.
        setupLoadingPlaceholder(false)

        WebView.setWebContentsDebuggingEnabled(AuthConstants.webContentsDebuggingEnabled)

        // Console output goes to the debug log, and returning true marks it handled. Fullscreen
        // custom views are hosted in a FullscreenDialogFragment with a fixed tag so that
        // inFullscreen can find it.
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                JPLog.logDebug(TAG, "${consoleMessage.messageLevel()}: ${consoleMessage.message()} at ${consoleMessage.sourceId()} : ${consoleMessage.lineNumber()}")
                return true
            }

            override fun onHideCustomView() {
                if (inFullscreen) {
                    mainActivity?.supportFragmentManager?.apply {
                        findFragmentByTag(FULLSCREEN_DIALOG_FRAGMENT_TAG)?.also {
                            beginTransaction().remove(it).commit()
                        }
                    }
                }
                super.onHideCustomView()
            }

            override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                // Only FrameLayout views are shown fullscreen; a second show while already in
                // fullscreen closes the current one instead.
                if (view is FrameLayout) {
                    if (inFullscreen) {
                        onHideCustomView()
                    } else {

                        val transaction = mainActivity?.supportFragmentManager?.beginTransaction()
                        if (transaction != null) {
                            val fullscreenContentFragment = FullscreenDialogFragment.newInstance(view, callback)
                            transaction.add(fullscreenContentFragment, FULLSCREEN_DIALOG_FRAGMENT_TAG)
                            transaction.commit()
                        }

                        super.onShowCustomView(view, callback)
                    }
                }
            }
        }

        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.domStorageEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

        settings.setGeolocationEnabled(false)

        // Exposes the bridge to page scripts as window.WebViewResizer, the name that
        // updateHeightFromPage calls.
        addJavascriptInterface(WebViewResizerBridge(), "WebViewResizer")

        // The client is attached from a coroutine on the main dispatcher, so the assignment runs
        // after this method has returned true.
        context.getCoroutineScope().launch(Dispatchers.Main) {
            webViewClient = ResizingWebViewClient(this@JPWebView)
        }
        return true
    }

    /**
     * roundToInt throws for NaN, so a NaN height from the page becomes 0, which processHeight
     * treats as having no height.
     */
    private fun Float.toIntSafely(): Int {
        return try {
            roundToInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Page heights arrive in CSS pixels; at density 2.75, a height of 301 becomes ceil(827.75) =
     * 828 px.
     */
    private fun dpToPixels(dpValue: Float): Int {
        return ceil(dpValue * resources.displayMetrics.density).roundToInt()
    }

    /**
     * Reapplies the height known for this orientation, reloads the cached block through the
     * consent check, and re-measures after 2 and 4 seconds.
     */
    override fun restoreState() {
        val previousMinHeight = layoutParamsFor(resources.configuration.orientation).minimumHeight()
        setMinimumHeight(previousMinHeight)
        layoutParams?.height = previousMinHeight // null while no frame holds it yet (a view updateContent only stored)

        viewScope.launch(Dispatchers.Main) {
            // Nothing is loaded when no content was cached.
            loadContentWithConsent(cachedContent ?: return@launch)
        }

        scheduleHeightChecks()
    }

    /**
     * Only HTML loads drop the rendered state, which stops touch-driven height checks until
     * checkProgress sets it again.
     */
    override fun resetRenderingState() {
        if (loadingFromHtmlBlock) {
            finishedRendering = false
        }
    }

    override fun handleOnResume() {
        onResume()
        if (loadingFromHtmlBlock) {
            finishedRendering = false
        }
    }

    /**
     * Two checks, at 2 s and at 4 s, give content that grows late a second measurement.
     */
    private fun scheduleHeightChecks() {
        Handler(looper).postDelayed({ updateHeightFromPage() }, 2_000)
        Handler(looper).postDelayed({ updateHeightFromPage() }, 4_000)
    }

    // asks the page for its height, answered through WebViewResizerBridge.processHeight
    fun updateHeightFromPage() {
        if (!inFullscreen) {
            loadUrl("javascript:window.WebViewResizer.processHeight(document.body.clientHeight, document.body.scrollHeight);")
        }
    }

    /**
     * Stores the current pixel height as the measured height for the current orientation;
     * restoreState later reads it back through layoutParamsFor.
     */
    override fun saveState() {
        recordMeasuredHeight(height, resources.configuration.orientation)
    }

    override fun destroy() {
        finishedRendering = false
        super.destroy()
    }

    /**
     * Returns false for every instance, so each one reports itself as not reusable.
     */
    override fun canBeRecycled(): Boolean {
        return false
    }

    /**
     * Loading stops first. destroy and detachFromParent each sit in their own try block, so a
     * failing destroy still detaches the view from its parent.
     */
    override fun handleOnDestroy() {
        stopLoading()
        try {
            destroy()
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, TAG, e.fillInStackTrace(), "handleOnDestroy(), destroy() failed")
        }
        try {
            detachFromParent()
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, TAG, e.fillInStackTrace(), "handleOnDestroy(), detachFromParent() failed")
        }
    }

    /**
     * Accepts only WebContentBlock items; a false result tells the caller that nothing was stored.
     */
    override fun cacheContent(content: StorageViewItem): Boolean {
        return when (content) {
            is WebContentBlock -> {
                cachedContent = content
                true
            }
            else -> false
        }
    }

    override fun getCachedContent(): WebContentBlock? {
        return cachedContent
    }

    override fun handleOnPause() {
        onPause()
    }

    override fun handleOnRemove() {
        detachFromParent()
    }

    override fun invalidate() {
        super.invalidate()
        // Only active after progress reached 100. The first ten flagged calls just count, and the
        // next one asks the page for its height and clears the flag.
        if (canCheckForElementLoad) {
            if (invalidateCount < 10) invalidateCount++
            else {
                updateHeightFromPage()
                canCheckForElementLoad = false
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Touches that arrive before rendering finishes are passed on without scheduling a check.
        if (finishedRendering && ev != null) {
            if (ev.action == MotionEvent.ACTION_UP) {
                // a tap may change the page content, so recalculate the height
                Handler(looper).postDelayed({ updateHeightFromPage() }, 500)
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Re-arms the one automatic retry and reloads the cached block directly through loadContent,
     * without a new consent check; it does nothing when no block is cached.
     */
    private fun onRetryClick(view: View?) {
        cachedContent?.also { cachedContent ->
            retryPending = true
            loadContent(cachedContent)
        }
    }

    /**
     * Orientations other than landscape and portrait are ignored.
     */
    fun recordMeasuredHeight(height: Int, orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                landscapeMeasuredHeight = height
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                portraitMeasuredHeight = height
            }
        }
    }

    /**
     * On denial the consent placeholder replaces the others, and its button opens the activity's
     * consent settings. Loading also stops and the retry is re-armed, so a later load with consent
     * can still retry once.
     */
    private suspend fun evaluateConsent(): Boolean {
        val isConsentAllowed = checkConsentAsync()
        when {
            isConsentAllowed -> consentPlaceholder?.visibility = View.GONE
            else -> {
                loadingPlaceholder?.visibility = View.GONE
                offlinePlaceholder?.visibility = View.GONE
                consentPlaceholder?.run {
                    webContentFrameBinding?.consentButton?.setOnClickListener { onConsentClick(it) }
                    visibility = View.VISIBLE
                }
                visibility = View.INVISIBLE
                stopLoading()
                loadFinished = false
                finishedRendering = false
                retryPending = true
            }
        }
        return isConsentAllowed
    }

    /**
     * Runs on the main dispatcher and resumes the caller once loading has started, not when it
     * finishes. Without consent only the placeholder is set up, and no load or timer is scheduled.
     */
    private suspend fun loadContentWithConsent(block: WebContentBlock) {
        coroutineScope {
            suspendCancellableCoroutine { continuation: CancellableContinuation<Unit> ->
                launch(Dispatchers.Main) {
                    cachedContent = block
                    resizeRefreshEnabled = true
                    if (evaluateConsent()) {
                        onResume()
                        setMinimumHeight(layoutParamsFor(resources.configuration.orientation).minimumHeight())
                        // An already loaded page is only re-measured; otherwise the view is
                        // cleared with about:blank before the block loads.
                        val hasLoaded = loadFinished
                        setupLoadingPlaceholder(hasLoaded)
                        if (hasLoaded) {
                            updateHeightFromPage()
                        } else {
                            loadUrl("about:blank")
                            loadContent(block)
                        }
                        // retry once if the content has not finished loading in time
                        Handler(looper).postDelayed({
                            // After 25 s an unfinished load gets one reload from the latest cached
                            // block. That reload's own timer then finds retryPending false and
                            // shows the error if the load fails again.
                            if (!loadFinished) {
                                if (retryPending) {
                                    retryPending = false
                                    viewScope.launch(Dispatchers.Default) {
                                        loadContentWithConsent(cachedContent ?: block)
                                    }
                                } else {
                                    setupErrorPlaceholder()
                                }
                            }
                        }, 25_000)
                    }
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation {
                    if (it != null) JPLog.logException(Firebase.crashlytics, TAG, it)
                }
            }
        }
    }

    /**
     * Delegates to the hosting activity; nothing happens when the view is not inside an
     * ArticleListActivity.
     */
    private fun onConsentClick(view: View) {
        mainActivity?.showConsentSettings()
    }

    /**
     * Non-positive input, such as WRAP_CONTENT (-2) from processHeight, falls back to the stored
     * height, which for HTML loads is WRAP_CONTENT again, so the view wraps its content. For
     * example, setDesiredHeight(828) in portrait stores 828 and uses it as both the layout height
     * and the minimum height. The view must already have layout params for the cast below.
     */
    fun setDesiredHeight(desiredHeight: Int,) {
        // '-2' height could be set by auto height checking
        val height = if (desiredHeight > 0) desiredHeight else calculatedHeight
        setCalculatedHeight(height)

        // take current layoutParams
        val generatedLayoutParams = layoutParams as ViewGroup.LayoutParams

        generatedLayoutParams.height = height

        // Inside a ConstraintLayout, the minimum for match-constraint sizing comes from
        // webview_minimum_standard_height.
        if (generatedLayoutParams is ConstraintLayout.LayoutParams) {
            generatedLayoutParams.matchConstraintMinHeight = resources.getDimensionPixelSize(ResDimen.webview_minimum_standard_height)
        }

        layoutParams = generatedLayoutParams

        // A positive height also becomes the minimum height; WRAP_CONTENT instead only requests a
        // new layout.
        if (height > 0) {
            setMinimumHeight(height)
        } else requestLayout()
    }

    /**
     * Called by page JavaScript on a WebView background thread, so all of its work moves to the
     * main dispatcher.
     */
    inner class WebViewResizerBridge {
        @JavascriptInterface
        fun processHeight(clientHeight: Float, scrollHeight: Float) {
            context.getCoroutineScope().launch(Dispatchers.Main) {
                if (inFullscreen) return@launch
                // Any height answer counts as a finished load: it hides the spinner and sets
                // loadFinished.
                setupLoadingPlaceholder(true)

                // For example, a client height of 280.4 and a scroll height of 300.6 round to 280
                // and 301, giving 301.
                val roundUpHeight = maxOf(clientHeight.toIntSafely(), scrollHeight.toIntSafely())
                // HTML loads and empty heights wrap their content instead of taking a fixed size.
                if (loadingFromHtmlBlock || roundUpHeight <= 0) {
                    // Once per load, if an HTML page reports exactly the view's current pixel
                    // height, the cached HTML goes through fixIframeSize with that height and is
                    // reloaded as a new block.
                    if (resizeRefreshEnabled &&
                        loadingFromHtmlBlock && roundUpHeight > 0 && roundUpHeight == height
                    ) {
                        // prevent getting stuck in recursion
                        resizeRefreshEnabled = false // let it be refreshed only once, to avoid recursive
                        cachedContent?.html?.also {
                            val newHtml = ArticleContentHtmlParser.fixIframeSize(it, roundUpHeight)
                            cachedContent = WebContentBlock(newHtml)
                            loadHtml(newHtml)
                        }
                    }
                    setDesiredHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                } else {
                    // URL loads take the page height converted from CSS pixels to device pixels.
                    setDesiredHeight(dpToPixels(roundUpHeight.toFloat()))
                }
            }
        }
    }

    /**
     * Bound to one JPWebView, whose private state it updates directly.
     */
    inner class ResizingWebViewClient(private val jpWebView: JPWebView) : WebViewClient() {

        /**
         * A finished page counts as loaded straight away; progress polling then decides when
         * rendering is done.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            jpWebView.setupLoadingPlaceholder(true)

            checkProgress(jpWebView, 20 /*10s*/)
        }

        /**
         * Only main-frame failures show the error; failing subresources leave the page visible.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == true && view != null) {
                try {
                    jpWebView.setupErrorPlaceholder()
                } catch (e: Exception) {
                    JPLog.logException(Firebase.crashlytics, TAG, e.fillInStackTrace())
                }
            }
        }

        /**
         * Returning false lets the WebView load the URL itself; returning true means the link is
         * handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.url ?: return false
            return when (uri.scheme?.lowercase()) {
                "http", "https" -> {

                    // Subframe navigations and navigations without a user gesture stay in the
                    // WebView.
                    if (request.isForMainFrame == false || request.hasGesture() == false) return false

                    // a link whose compared url parts match the current page stays in the WebView
                    val requestedUrl = uri.toString().toHttpUrlOrNull()
                    if (requestedUrl != null) {
                        val currentUrl = jpWebView.url
                        if (currentUrl != null) {
                            val loadedUrl = currentUrl.toHttpUrlOrNull()
                            if (loadedUrl != null) {
                                try {
                                    // OkHttp fills in default ports, so an explicit 443 and an
                                    // implied one on an https URL compare equal. A tap to another
                                    // host, or to http on the same host, opens outside the
                                    // WebView.
                                    if (Triple(requestedUrl.scheme, requestedUrl.host, requestedUrl.port) ==
                                        Triple(loadedUrl.scheme, loadedUrl.host, loadedUrl.port)
                                    ) {
                                        return false
                                    }
                                } catch (e: Exception) {
                                    JPLog.logException(Firebase.crashlytics, TAG, e)
                                }
                            }
                        }
                    }

                    // Other links that the user taps open through openUrl and are kept out of the
                    // WebView.
                    parentView?.context?.openUrl(uri.toString())
                    true
                }
                "file" -> true
                "mailto" -> {
                    // Mail links go to a sending app. When no such app exists the user sees a
                    // message naming the scheme, and other failures are logged; in every case the
                    // WebView does not load the link.
                    val intent = Intent(Intent.ACTION_SENDTO, uri)
                    try {
                        parentView?.context?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        intent.scheme?.also { scheme ->
                            mainActivity?.also { activity ->
                                activity.showMessage(activity.getString(StringResources.activity_not_found, scheme))
                            }
                        }
                    } catch (e: Exception) {
                        JPLog.logException(Firebase.crashlytics, TAG, e.fillInStackTrace())
                    }
                    true
                }
                else -> false
            }
        }

        /**
         * Re-arms the one-time HTML rewrite and requests a fresh height two seconds after progress
         * reaches 100.
         */
        private fun enableHeightCheck(webView: JPWebView) {
            webView.resizeRefreshEnabled = true
            webView.updateHeightFromPage()
        }

        /**
         * remainingPolls is a countdown of 500 ms polls: 20 polls wait about 10 s for progress
         * 100. At 100 it enables the invalidate-driven check and re-arms resizing after 2 s. At
         * zero it shows the error only if loadFinished is false by then.
         */
        private fun checkProgress(webView: JPWebView, remainingPolls: Int) {
            when (remainingPolls > 0) {
                true -> when {
                    webView.progress == 100 -> {
                        webView.canCheckForElementLoad = true
                        Handler(webView.looper).postDelayed({ enableHeightCheck(webView) }, 2_000)
                        webView.finishedRendering = true
                    }
                    else -> Handler(webView.looper).postDelayed({ checkProgressAfterDelay(remainingPolls, webView) }, 500)
                }
                false -> {
                    webView.takeIf { webView.loadFinished.not() }?.setupErrorPlaceholder()
                }
            }
        }

        /**
         * Each poll counts down by one, so 20 polls end after 20 × 500 ms.
         */
        private fun checkProgressAfterDelay(remainingPolls: Int, webView: JPWebView) {
            checkProgress(webView, remainingPolls.dec())
        }
    }

    companion object {
        /**
         * Used as the log tag for all logging in this class.
         */
        val TAG: String = JPWebView::class.java.simpleName
        /**
         * Used both to add the fullscreen fragment and to look it up, so both uses rely on this
         * one value.
         */
        private const val FULLSCREEN_DIALOG_FRAGMENT_TAG = "FULLSCREEN_DIALOG_FRAGMENT_TAG"
    }
}
