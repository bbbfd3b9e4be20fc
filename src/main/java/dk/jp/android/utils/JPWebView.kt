/*
 * Shows embedded article content in a WebView, loaded either from an HTML block or from a URL, and
 * switches sibling placeholder views in the parent between loading, offline/error and consent
 * states. setupWebViewOnBind is the entry point: it stores the request as pendingRequest, checks
 * consent, then goes through loadPageRequest to loadHtml or loadUrl2, which call prepareWebView to
 * install the clients and the JavaScript bridge. After a page finishes, checkProgress polls until
 * progress reaches 100, and requestHeightUpdate asks the page to call
 * WebViewResizer.processHeight, which feeds setDesiredHeight with a height remembered per
 * orientation. Delayed callbacks on looper retry a stalled bind once and otherwise show the error
 * placeholder, and the shared flags isLoading, finishedRendering, shouldReload and resizeEnabled
 * coordinate these asynchronous paths.
 */
package dk.jp.android.utils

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

import model.PageRequest

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import config.BuildFlags

import consent.AbstractConsentManagement

import databinding.WebViewPlaceholdersBinding

import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.jp.android.R

import embed.EmbedCodeHelper

import helpers.BaseWebView
import helpers.ContextHelper
import helpers.UserAgentProvider
import helpers.ViewHelper

import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import java.util.Locale

import lifecycle.ViewLifecycleListener

import network.NetworkState

import urls.ParsedUrl

/**
 * WebView for embedded article content. It shows loading, offline and consent placeholders around the content
 * and resizes itself to the height reported by the loaded page.
 */

class JPWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWebView(context, attrs, defStyleAttr),
    ViewLifecycleListener {

    companion object {
        val TAG = JPWebView::class.java.simpleName
    }

    lateinit var abstractConsentManagement: AbstractConsentManagement
    /**
     * Counts invalidate calls once canCheckForElementLoad is set; when the count has reached 10,
     * the next invalidate requests a height update.
     */
    private var invalidateCount = 0
    /**
     * The last request bound to this view. The retry button and the reload timer reuse it, the
     * consent check reads it, and processHeight replaces it with rewritten HTML.
     */
    private var pendingRequest: PageRequest? = null
    /**
     * Set to true through setupLoadingPlaceholder(true) when a page has finished or reported a
     * height; the timers treat false as a stalled load.
     */
    private var isLoading: Boolean = false
    /**
     * Set when progress reaches 100; while true, each finger lift schedules a height refresh.
     */
    var finishedRendering = false
    var loadingFromHtmlBlock = false
        private set
    var canCheckForElementLoad: Boolean = false
    /**
     * Per-orientation heights start as WRAP_CONTENT (a negative constant), so calculatedHeight
     * stays at or below 0 until a positive height is stored.
     */
    private var landscapeHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var portraitHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var landscapeMinimumHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var portraitMinimumHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Allows one automatic rebind after the 25 second timeout. The retry button and the
     * consent-blocked state set it back to true.
     */
    private var shouldReload = true
    /**
     * Guards the one-time HTML rewrite in processHeight. It is cleared there and set again by
     * finishRendering and setupWebViewOnBind.
     */
    private var resizeEnabled = true

    /**
     * roundToInt throws on NaN, so a height from JavaScript that cannot be read maps to 0, which
     * processHeight treats as no height.
     */
    private fun Float.toRoundedInt(): Int = try {
        roundToInt()
    } catch (ex: Exception) {
        0
    }

    private val parentView: View?
        get() = parent as? View
    /**
     * Resolved through the parent's context, so it is null while the view is detached; fullscreen
     * handling and user messages then do nothing.
     */
    private val mainActivity: ArticleListActivity?
        get() = parentView?.context?.let { ContextHelper.getArticleListActivity(it) }

    /**
     * Each access binds the placeholder layout from the parent view, so the parent must contain
     * those views. It is null when there is no parent.
     */
    private val consentPlaceholder: View?
        get() = parentView?.let { p ->
            WebViewPlaceholdersBinding.bind(p).consentPlaceholder
        }

    private val offlinePlaceholder: View?
        get() = parentView?.let { p ->
            WebViewPlaceholdersBinding.bind(p).offlinePlaceholder
        }

    private val loadingPlaceholder: View?
        get() = parentView?.let { p ->
            WebViewPlaceholdersBinding.bind(p).loadingPlaceholder
        }

    /**
     * True while the fullscreen video fragment is present under its tag; height requests and
     * resizing are skipped in that state.
     */
    private val inFullscreen: Boolean
        get() = mainActivity?.supportFragmentManager?.findFragmentByTag("FULLSCREEN_DIALOG_FRAGMENT_TAG") != null

    /**
     * Reads and writes the height for the current orientation. In HTML mode a read returns
     * WRAP_CONTENT and a write stores WRAP_CONTENT. Orientations other than portrait and landscape
     * are ignored on write and read as portrait.
     */
    private var calculatedHeight: Int
        get() = getHeightForOrientation(resources.configuration.orientation)
        set(height) {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> portraitHeight = if (loadingFromHtmlBlock)
                    ViewGroup.LayoutParams.WRAP_CONTENT else height
                Configuration.ORIENTATION_LANDSCAPE -> landscapeHeight = if (loadingFromHtmlBlock)
                    ViewGroup.LayoutParams.WRAP_CONTENT else height
                else -> Unit
            }
        }

    /**
     * True when the content is loaded from a URL rather than from an html block.
     */
    private val loadingFromUrl: Boolean
        get() = loadingFromHtmlBlock.not()

    /**
     * From API 28 the handlers post to the WebView's own looper; older versions use the main
     * looper.
     */
    private val looper: Looper
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) webViewLooper else Looper.getMainLooper()

    /**
     * Null when no ActivityManager is available; only a definite true blocks loading.
     */
    private val lowMemory: Boolean?
        get() {
            val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
            val memInfo = ActivityManager.MemoryInfo()
            actManager.getMemoryInfo(memInfo)
            return memInfo.lowMemory
        }

    /**
     * In URL mode, landscape returns landscapeHeight and every other value falls back to
     * portraitHeight; in HTML mode the result is always WRAP_CONTENT.
     */
    fun getHeightForOrientation(viewOrientation: Int): Int {
        if (loadingFromHtmlBlock) return ViewGroup.LayoutParams.WRAP_CONTENT

        return when (viewOrientation) {
            Configuration.ORIENTATION_LANDSCAPE -> landscapeHeight
            else -> portraitHeight
        }
    }

    fun getMinimumHeightForOrientation(viewOrientation: Int): Int = when (viewOrientation) {
        Configuration.ORIENTATION_LANDSCAPE -> landscapeMinimumHeight
        else -> portraitMinimumHeight
    }

    /**
     * Suspends until a main-thread check resumes it. The result is true when the consent flag is
     * off or the request overrides HTML loading, otherwise the consent manager's answer, and false
     * if the manager was never assigned. Cancellation with a cause is logged.
     */
    private suspend fun isWebContentEnabled(): Boolean {
        return coroutineScope {
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.Main) {
                    if (BuildFlags.usercentricsEnabled.not()) {
                        cont.resume(true)
                        return@launch
                    }

                    // A request with shouldOverrideHtmlLoading set bypasses the consent check.
                    val hasPflOrUwgMatch = pendingRequest?.shouldOverrideHtmlLoading == true
                    if (hasPflOrUwgMatch) {
                        cont.resume(true)
                        return@launch
                    }

                    cont.resume(
                        if (this@JPWebView::abstractConsentManagement.isInitialized) {
                            abstractConsentManagement.hasConsent()
                        } else {
                            false
                        }
                    )
                }
                cont.invokeOnCancellation { throwable ->
                    if (throwable != null)
                        JPLog.logException(Firebase.crashlytics, TAG, throwable)
                }
            }
        }
    }

    /**
     * Loads the HTML under a base URL picked by substring checks, so embedded scripts run with a
     * matching origin. The checks go in order, so HTML mentioning both the first and second hosts
     * uses the first one. Otherwise the configured desktop host is used, and a blank host gives a
     * null base URL.
     */
    private fun loadHtml(html: String) {
        isLoading = false
        canCheckForElementLoad = false
        // Must be set before prepareWebView: the offline check only applies to URL loads, and the
        // placeholder logic shows the WebView at once in HTML mode.
        loadingFromHtmlBlock = true

        if (prepareWebView()) {
            val baseUrl = when {
                html.contains("instagram.com") -> {
                    "https://www.instagram.com"
                }
                html.contains("twitter.com") -> {
                    "https://www.twitter.com"
                }
                html.contains("https://modules.wearehearken.eu") -> {
                    "https://modules.wearehearken.eu"
                }
                else -> {
                    val domain = resources.getString(R.string.desktoplink_host)
                    if (domain.isNotBlank()) {
                        "https://$domain"
                    } else {
                        null
                    }
                }
            }

            loadDataWithBaseURL(baseUrl, html, "text/html", null, null)
        }
    }

    /**
     * URL mode. prepareWebView returns false when there is no connection, and then nothing is
     * loaded.
     */
    private fun loadUrl2(url: String) {
        isLoading = false
        canCheckForElementLoad = false
        loadingFromHtmlBlock = false

        if (prepareWebView())
            loadUrl(url)
    }

    /**
     * When both are present, the HTML takes priority over the URL; a request with neither loads
     * nothing. Low memory shows the generic error instead.
     */
    private fun loadPageRequest(pageRequest: PageRequest) {
        if (lowMemory == true) {
            setupErrorPlaceholder()
            return
        }

        pageRequest.pageHtml?.let { html ->
            loadHtml(html)
            return
        }
        pageRequest.url?.let { url ->
            loadUrl2(url)
        }
    }

    /**
     * Only acts when no positive height is stored. Example: in URL mode in portrait with
     * widthPixels 1080, the value is ceil(1080 * 9 / 16) = ceil(607.5) = 608. Landscape starts
     * from heightPixels, and HTML mode passes WRAP_CONTENT.
     */
    private fun updateDesiredHeight() {
        if (calculatedHeight <= 0) {
            var maxHeight = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                resources.displayMetrics.heightPixels
            else
                resources.displayMetrics.widthPixels
            if (loadingFromHtmlBlock) {
                maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                maxHeight = ceil(maxHeight * 9f / 16f).toFloat().roundToInt()
            }
            setDesiredHeight(maxHeight)
        }
    }

    /**
     * The WebView is visible when loading is true or in HTML mode, and the loading placeholder is
     * visible otherwise. The offline and consent placeholders are always hidden, and the loading
     * argument is copied into isLoading.
     */
    private fun setupLoadingPlaceholder(loading: Boolean) {
        val showWebView = loading || loadingFromHtmlBlock
        updateDesiredHeight()
        loadingPlaceholder?.visibility = ViewHelper.toVisibility(!showWebView)
        offlinePlaceholder?.visibility = View.GONE
        consentPlaceholder?.visibility = View.GONE
        visibility = ViewHelper.toVisibility(showWebView)
        isLoading = loading
    }

    /**
     * The message and retry button come from binding the offline placeholder's parent. Retry
     * forces shouldReload and reloads pendingRequest, if one exists. INVISIBLE keeps the WebView's
     * layout space.
     */
    private fun setupErrorPlaceholder(string: Int = R.string.loading_general_error) {
        loadingPlaceholder?.visibility = View.GONE
        consentPlaceholder?.visibility = View.GONE
        offlinePlaceholder?.let { p ->
            val binding = WebViewPlaceholdersBinding.bind(p.parent as View)
            binding.offlineMessage.text = p.context.getString(string)
            binding.offlineRetryButton.setOnClickListener {
                pendingRequest?.let { pr ->
                    shouldReload = true
                    loadPageRequest(pr)
                }
            }
            p.visibility = View.VISIBLE
        }
        visibility = View.INVISIBLE
        isLoading = false
        finishedRendering = false
    }

    /**
     * Returns false only for a URL load while offline, after showing the no-connection message.
     * Failures while reading the user agent are recorded and loading continues. The clients and
     * the bridge are installed again on every load.
     */
    private fun prepareWebView(): Boolean {
        try {
            val userAgent = UserAgentProvider.getUserAgent()
            if (userAgent != null && settings.userAgentString != userAgent) {
                settings.userAgentString = userAgent
            }
        } catch (e : Exception) {
            Firebase.crashlytics.recordException(e)
        }
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        if (loadingFromUrl && NetworkState.isConnected().not()) {
            setupErrorPlaceholder(R.string.webview_missing_internetconnection)
            return false
        }

        // In URL mode this keeps the WebView hidden behind the loading placeholder until
        // onPageFinished.
        setupLoadingPlaceholder(false)

        WebView.setWebContentsDebuggingEnabled(BuildFlags.webContentsDebuggingEnabled)

        // Logs page console output at debug level and handles fullscreen video through a dialog
        // fragment tagged so that inFullscreen can find it.
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                JPLog.logDebug(TAG, "${cm.messageLevel()}: ${cm.message()} at ${cm.sourceId()} : ${cm.lineNumber()}")
                return true
            }

            // Acts only when the tagged fullscreen fragment exists and an activity can be reached,
            // then always calls the superclass.
            override fun onHideCustomView() {
                if (inFullscreen) mainActivity?.let { act ->
                    val fragmentManager = act.supportFragmentManager
                    val fragment = fragmentManager.findFragmentByTag("FULLSCREEN_DIALOG_FRAGMENT_TAG")
                    if (fragment != null) {
                        fragmentManager.q()
                            .m(fragment)
                            .j()
                    }
                }
                super.onHideCustomView()
            }

            // Only FrameLayout views are handled. A show request while already in fullscreen hides
            // instead, and otherwise the view and callback go into a new dialog fragment.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view is FrameLayout) {
                    if (inFullscreen) {
                        onHideCustomView()
                    } else {
                        mainActivity?.let { act ->
                            val fragmentManager = act.supportFragmentManager
                            fragmentManager.q().apply {
                                add(
                                    FullscreenDialogFragment
                                        .newInstance(view, callback),
                                    "FULLSCREEN_DIALOG_FRAGMENT_TAG"
                                )
                                k()
                                j()
                            }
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
        // Exposes WebViewResizer to page scripts under the name that requestHeightUpdate's script
        // calls.
        addJavascriptInterface(WebViewResizer(), "WebViewResizer")

        // The WebViewClient is assigned on the main dispatcher of the context's coroutine scope,
        // not inline.
        ContextHelper.getCoroutineScope(context).launch(Dispatchers.Main) {
            webViewClient = object : WebViewClient() {
                // Marks the page as loading and polls progress up to 20 times, 500 ms apart.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    setupLoadingPlaceholder(true)
                    checkProgress(20)
                }

                // Only errors for the main frame switch to the error placeholder; errors in
                // sub-resources are ignored.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request != null && request.isForMainFrame && view != null) {
                        try {
                            setupErrorPlaceholder()
                        }
                        catch (exp: Exception) {
                            JPLog.logException(Firebase.crashlytics, TAG, exp)
                        }
                    }
                }

                // Blocks file links and hands mailto links to a mail app. Other non-web schemes
                // are left to the WebView, and http(s) navigations without a gesture or outside
                // the main frame load in place. A tapped link with the same scheme, host and port
                // as the current page stays inside; any other is opened through
                // ContextHelper.openUrl.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val uri = request?.url ?: return false

                    when (uri.scheme?.lowercase(Locale.ROOT)) {
                        "file" -> return true

                        "http", "https" -> {}
                        "mailto" -> {
                            val mailtoIntent = Intent(Intent.ACTION_SENDTO, uri)
                            try {
                                parentView?.context?.startActivity(mailtoIntent)
                            } catch (activityNotFound: ActivityNotFoundException) {
                                // When no app handles the mail intent, the user sees a message
                                // that names the scheme.
                                val scheme = mailtoIntent.scheme ?: return true
                                mainActivity?.let { activity ->
                                    val notFoundMessage =
                                        activity.getString(R.string.activity_not_found, scheme)
                                    activity.showMessage(notFoundMessage)

                                }
                            } catch (e: Exception) {
                                Firebase.crashlytics.recordException(e)
                            }
                            return true
                        }
                        else -> return false
                    }

                    if (request == null || !request.isForMainFrame || !request.hasGesture())
                        return false

                    // If either URL fails to parse or the view has no current URL, the navigation
                    // is treated as going to another host and opened outside.
                    val uriOrNull = ParsedUrl.parse(uri.toString())
                    uriOrNull?.let { uriInNavigation ->
                        url?.let { baseUrl ->
                            ParsedUrl.parse(baseUrl)?.let { urlInNavigation ->
                                val baseUrlIsInSameHost = try {
                                    Triple(
                                        uriInNavigation.scheme(), uriInNavigation.host(), uriInNavigation.port()
                                    ) ==
                                            Triple(
                                                urlInNavigation.scheme(),
                                                urlInNavigation.host(),
                                                urlInNavigation.port()
                                            )
                                } catch (e: Exception) {
                                    JPLog.logException(Firebase.crashlytics, TAG, e)
                                    false
                                }

                                if (baseUrlIsInSameHost)
                                    return false
                            }
                        }
                    }

                    // Linking from inside webView to another domain
                    parentView?.context?.let { thisContext ->
                        ContextHelper.openUrl(thisContext, uri.toString())
                    }
                    return true
                }
            }
        }
        return true
    }

    /**
     * Stored only; setupWebViewOnBind applies it for the current orientation.
     */
    fun setMinimumHeightForOrientation(height: Int, viewOrientation: Int) {
        when (viewOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> portraitMinimumHeight = height
            Configuration.ORIENTATION_LANDSCAPE -> landscapeMinimumHeight = height
            else -> Unit
        }
    }

    /**
     * When content is blocked, this stops loading, hides the other placeholders and shows the
     * consent placeholder, whose button opens the consent settings. It also sets shouldReload so a
     * later bind can try again.
     */
    private suspend fun setupConsentPlaceholderReturnEnabled(): Boolean {
        val shouldEnableWebView = isWebContentEnabled()
        if (shouldEnableWebView) {
            consentPlaceholder?.visibility = View.GONE
        } else {
            loadingPlaceholder?.visibility = View.GONE
            offlinePlaceholder?.visibility = View.GONE
            consentPlaceholder?.let { placeholder ->
                val placeholderBinding = WebViewPlaceholdersBinding.bind(placeholder.parent as View)
                placeholderBinding.consentButton.setOnClickListener {
                    mainActivity?.showConsentSettings()
                }
                placeholder.visibility = View.VISIBLE
            }
            visibility = View.INVISIBLE
            stopLoading()
            isLoading = false
            finishedRendering = false
            shouldReload = true
        }
        return shouldEnableWebView
    }

    /**
     * Suspends until the main-thread setup has run. When consent allows, a page that is already
     * loaded only gets a height refresh; otherwise the previous page is cleared with about:blank
     * and the request is loaded. A 25 second watchdog is posted in both cases.
     */
    suspend fun setupWebViewOnBind(pageRequest: PageRequest) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { cont ->
                launch(Dispatchers.Main) {
                    pendingRequest = pageRequest
                    resizeEnabled = true
                    if (setupConsentPlaceholderReturnEnabled()) {
                        onResume()
                        setMinimumHeight(getMinimumHeightForOrientation(resources.configuration.orientation))
                        val loading = isLoading
                        setupLoadingPlaceholder(loading)
                        if (loading) {
                            requestHeightUpdate()
                        } else {
                            loadUrl("about:blank")
                            loadPageRequest(pageRequest)
                        }

                        // If nothing has loaded in time, reload once, otherwise show the error placeholder
                        Handler(looper).postDelayed({
                            if (isLoading.not()) {
                                if (shouldReload) {
                                    shouldReload = false
                                    ContextHelper.getCoroutineScope(context).launch(Dispatchers.Default) {
                                        pendingRequest?.let { pr ->
                                            setupWebViewOnBind(pr)
                                        } ?: run {
                                            setupWebViewOnBind(pageRequest)
                                        }
                                    }
                                } else {
                                    setupErrorPlaceholder()
                                }
                            }
                        }, 25000)

                    }
                    cont.resume(Unit)
                }
                cont.invokeOnCancellation { throwable ->
                    if (throwable != null)
                        JPLog.logException(Firebase.crashlytics, TAG, throwable)
                }
            }
        }
    }

    /**
     * Example: 300 dp at density 2.75 gives ceil(825.0) = 825 px.
     */
    private fun dpToPx(dp: Float): Int = ceil(dp * resources.displayMetrics.density).roundToInt()

    /**
     * Polls progress every 500 ms for at most the given number of tries, about 10 s for 20. At 100
     * it enables invalidate counting, marks rendering finished and calls finishRendering 2 s
     * later. When the tries run out, the error placeholder is shown only if isLoading is false.
     */
    private fun checkProgress(times: Int) {
        if (times > 0) {
            when {
                progress == 100 -> {
                    canCheckForElementLoad = true
                    Handler(looper).postDelayed({ finishRendering() }, 2000)
                    finishedRendering = true
                }
                else -> {
                    Handler(looper).postDelayed({ checkProgress(times - 1) }, 500)
                }
            }
        } else {
            if (isLoading.not()) {
                setupErrorPlaceholder()
            }
        }
    }

    /**
     * Runs a script that calls processHeight with the body's clientHeight and scrollHeight;
     * nothing is sent while in fullscreen.
     */
    fun requestHeightUpdate() {
        if (inFullscreen) return

        loadUrl("javascript:window.WebViewResizer.processHeight(document.body.clientHeight, document.body.scrollHeight);")
    }

    /**
     * Posts two height requests, 2 s and 4 s from now, on looper.
     */
    fun scheduleHeightUpdates() {
        Handler(looper).postDelayed({
            requestHeightUpdate()
        }, 2000)
        Handler(looper).postDelayed({
            requestHeightUpdate()
        }, 4000)
    }

    /**
     * In HTML mode, resuming clears finishedRendering, which stops touch-triggered refreshes until
     * checkProgress reaches 100 again.
     */
    override fun onViewResumed() {
        onResume()
        if (loadingFromHtmlBlock) {
            finishedRendering = false
        }
    }

    override fun onViewStopped() {
        stopLoading()
    }

    override fun onViewStarted() {
        if (loadingFromHtmlBlock) {
            finishedRendering = false
        }
    }

    override fun onViewPaused() {
        onPause()
    }

    /**
     * Enables resizing again before measuring, so processHeight may rewrite the HTML once more.
     */
    private fun finishRendering() {
        resizeEnabled = true
        requestHeightUpdate()
    }

    override fun destroy() {
        finishedRendering = false
        super.destroy()
    }

    /**
     * After the page reaches 100%, invalidations are counted; the call that finds the count at 10
     * or more requests a height update and turns counting off.
     */
    override fun invalidate() {
        super.invalidate()
        if (canCheckForElementLoad) {
            if (invalidateCount >= 10) {
                requestHeightUpdate()
                canCheckForElementLoad = false
            } else {
                invalidateCount++
            }
        }
    }

    /**
     * Once rendering has finished, each finger lift re-measures the page 500 ms later; the event
     * is still passed to the superclass.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (finishedRendering && event?.action == MotionEvent.ACTION_UP) {
            Handler(looper).postDelayed({
                requestHeightUpdate()
            }, 500)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Called from page JavaScript on a thread other than the main one, so processHeight moves its
     * work to the main dispatcher.
     */
    inner class WebViewResizer {
        @JavascriptInterface
        fun processHeight(jsHeight: Float, jsBodyHeight: Float) {
            ContextHelper.getCoroutineScope(context).launch(Dispatchers.Main) {
                if (inFullscreen) return@launch
                setupLoadingPlaceholder(true)

                // Takes the larger of the two rounded values. Example: 400.4 and 612.6 round to
                // 400 and 613, giving 613.
                val roundedJsHeight = maxOf(jsHeight.toRoundedInt(), jsBodyHeight.toRoundedInt())
                // HTML mode or a non-positive height leads to WRAP_CONTENT. In HTML mode with
                // resizing enabled, a reported height equal to the view's current height rewrites
                // the HTML once through EmbedCodeHelper with that height, stores it as an
                // HTML-only request and reloads it.
                if (loadingFromHtmlBlock || roundedJsHeight <= 0) {
                    if (resizeEnabled && loadingFromHtmlBlock
                        && roundedJsHeight > 0 && roundedJsHeight == height
                    ) {
                        resizeEnabled = false
                        pendingRequest?.pageHtml?.let { html ->
                            val jsResize =
                                EmbedCodeHelper.codeCallingProcesHeight(html, roundedJsHeight)
                            val pageRequest = PageRequest(
                                pageHtml = jsResize
                            )
                            pendingRequest = pageRequest
                            loadHtml(jsResize)
                        }
                    }
                    setDesiredHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    return@launch
                }

                // In URL mode the reported value is treated as dp. Example: 613 at density 2.0
                // becomes 1226 px.
                setDesiredHeight(dpToPx(roundedJsHeight.toFloat()))
            }
        }
    }

    /**
     * A non-positive request falls back to the stored height for the current orientation, and the
     * result is stored again. Example: -2 with 608 stored gives 608. A positive height also
     * becomes the minimum height; otherwise only a new layout is requested.
     */
    fun setDesiredHeight(desiredHeight: Int) {
        val setHeight = if (desiredHeight > 0) desiredHeight else calculatedHeight
        calculatedHeight = setHeight

        layoutParams = layoutParams.apply {
            height = setHeight
            (this as? ConstraintLayout.LayoutParams)?.apply {
                S = resources.getDimensionPixelSize(R.dimen.webview_minimum_standard_height)
            }
        }

        if (setHeight > 0) {
            setMinimumHeight(setHeight)
        } else {
            requestLayout()
        }
    }

    override fun onViewDestroyed() {}
}
