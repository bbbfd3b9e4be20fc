/*
 * Loads a service page from a URL given in the fragment arguments and renders its HTML body in a
 * text view with tappable links. The `resource` state flow links the steps: loadServicePage emits
 * a success or error value into it, and onCreateView collects it while the lifecycle is at least
 * STARTED, passing each value to handleUpdatedServicePage, which switches between the progress,
 * error and content views. Tapped links are routed by scheme: web links open when online, mailto
 * links start a send intent, and links with no scheme get an http prefix. The binding exists only
 * between onCreateView and onDestroyView, so coroutines reach it through the nullable field.
 */
package dk.jp.android.features.servicepageView

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.MovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.databinding.FragmentServicePageBinding
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import image.glide.HtmlImageGetter
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.sync.ArticleRepository
import app.analytics.getArticleListActivity
import dk.jp.android.R
import app.articles2.Resource
import app.articles2.Resource.ResourceStatus
import app.analytics.JpTracking
import app.analytics.LinkHighlightMovementMethod
import app.analytics.getClassSimpleName
import app.analytics.nonBlankOrNull
import app.analytics.openLinkIfOnline
import app.analytics.showMissingInternetUniversal
import app.analytics.showTechnicalErrorRetrySheet
import app.analytics.showTechnicalErrorUniversal
import app.analytics.trimSpanned
import java.net.URI
import java.net.URISyntaxException

/**
 * Use the [ServicePageFragment.newInstance] factory method to create.
 */
@AndroidEntryPoint(BaseFragment::class)
class ServicePageFragment : Hilt_ServicePageFragment() {

    /**
     * Checked with isInitialized before loadServicePage fetches.
     */
    @Inject
    lateinit var dataRepository: ArticleRepository

    /**
     * Checked with isInitialized before a screen view is tracked.
     */
    @Inject
    lateinit var jpTracking: JpTracking

    /**
     * Non-null only while the view exists; cleared in onDestroyView.
     */
    private var binding: FragmentServicePageBinding? = null

    /**
     * Starts as LOADING with no data, so the first collected value shows the progress view before
     * any fetch finishes.
     */
    private val resource = MutableStateFlow(Resource.loading<ServicePage>(null))

    /**
     * A blank or missing argument reads as null; loadServicePage then emits nothing, and the page
     * stays in its loading state.
     */
    val url: String?
        get() = arguments?.getString("url_key")?.nonBlankOrNull()

    val title: String?
        get() = arguments?.getString("title_key")?.nonBlankOrNull()

    /**
     * The getter builds a new movement method on each read. The callback returns false for a null
     * string or one that URI cannot parse, and true for any parsed URI, even one whose scheme
     * matches no branch below.
     */
    private val linkMovementMethod: MovementMethod
        get() = LinkHighlightMovementMethod.attachTo(arrayOf<TextView>()) { uriString ->
            return@attachTo uriString?.let {
                val uri = try {
                    URI(uriString)
                } catch (e: URISyntaxException) {
                    // For example, a string containing a space such as "a b" fails to parse, is
                    // logged at info level, and is reported as not handled.
                    JPLog.logInfoMessage(getClassSimpleName(), "Bad uri: $uriString", e)
                    return@attachTo false
                }

                // Lowercasing lets "HTTPS" or "Mailto" match the branches.
                when (uri.scheme?.lowercase()) {
                    "http", "https" -> {
                        // When the view is already gone there is no context, so nothing opens, but
                        // the tap still counts as handled.
                        this@ServicePageFragment.view?.context?.let { context ->
                            context.openLinkIfOnline(uriString)
                        }
                    }
                    "mailto" -> {
                        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.parse("mailto:")
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(uri.schemeSpecificPart))
                        }

                        try {
                            startActivity(emailIntent)
                        } catch (e: ActivityNotFoundException) {
                            // The snackbar text is filled with the intent scheme, here "mailto",
                            // when no app can take the intent.
                            emailIntent.scheme?.let {
                                getArticleListActivity()?.showSnackbar(resources.getString(R.string.activity_not_found, it))
                            }
                        }
                    }
                    null -> {
                        // Links without a scheme are opened as plain http links
                        this@ServicePageFragment.view?.context?.let { context ->
                            context.openLinkIfOnline("http://$uriString")
                        }
                    }
                }
                true
            } ?: false
        }

    /**
     * Suspends until a result has been emitted into `resource`: the progress view is shown on
     * Main, then the fetch runs on IO. It is called once from onCreateView and again from the
     * retry sheet.
     */
    private suspend fun loadServicePage() = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                url?.let { url ->
                    binding?.apply {
                        progressView.visibility = View.VISIBLE
                        errorView.visibility = View.GONE
                    }

                    launch(Dispatchers.IO) {
                        if (!this@ServicePageFragment::dataRepository.isInitialized) return@launch

                        // A null page becomes an ERROR resource. Both branches emit before
                        // resuming, so the caller returns only after the state has changed.
                        dataRepository.getServicePage(servicePageUrl = url)?.let { servicePage ->
                            resource.emit(Resource.success(servicePage))
                            continuation.resume(Unit)
                        } ?: run {
                            resource.emit(Resource.error(null))
                            continuation.resume(Unit)
                        }
                    }
                } ?: continuation.resume(Unit)
            }
            // A null cause is ignored; a non-null cancellation cause is reported to Crashlytics.
            continuation.invokeOnCancellation { e ->
                e?.let {
                    JPLog.logException(Firebase.crashlytics, this@ServicePageFragment.getClassSimpleName(), it.fillInStackTrace())
                }
            }
        }
    }

    /**
     * Declared on the binding so its views are reachable directly. Renders one Resource, with
     * every view change made on Main.
     */
    private suspend fun FragmentServicePageBinding.handleUpdatedServicePage(result: Resource<ServicePage>) = coroutineScope {
        // Shows the error sheet that fits the connectivity state and reports the message
        suspend fun showError(message: String) = coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    // Connectivity decides which message is shown: missing internet when offline,
                    // otherwise a technical error.
                    if (!NetworkConnectivityMonitor.isConnected()) {
                        constraintEmptyContent.showMissingInternetUniversal()
                    } else {
                        constraintEmptyContent.showTechnicalErrorUniversal()
                    }
                    contentView.visibility = View.GONE
                    errorView.visibility = View.VISIBLE
                    progressView.visibility = View.GONE

                    // The exception is created only to carry the message and a stack trace to
                    // Crashlytics; it is not thrown.
                    val exception = IllegalStateException("handleError(): $message").fillInStackTrace()
                    JPLog.logException(Firebase.crashlytics, this@ServicePageFragment.getClassSimpleName(), exception)
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { e ->
                    e?.let {
                        JPLog.logException(Firebase.crashlytics, this@ServicePageFragment.getClassSimpleName(), it.fillInStackTrace())
                    }
                }
            }
        }

        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                when (result.status) {
                    ResourceStatus.LOADING -> {
                        contentView.visibility = View.GONE
                        errorView.visibility = View.GONE
                        progressView.visibility = View.VISIBLE
                    }
                    ResourceStatus.ERROR -> {
                        showError("handleUpdatedServicePage(): status is ${result.status}")
                        continuation.resume(Unit)
                    }
                    ResourceStatus.SUCCESS -> {
                        val servicePage = result.data
                        // Both a missing page and a blank body lead to the error view.
                        if (servicePage != null && !servicePage.bodyText.isNullOrBlank()) {
                            servicePage.bodyText?.nonBlankOrNull()?.let { nonBlankBodyText ->
                                bodyTextView.apply {
                                    // HtmlImageGetter is handed the same text view, so images in
                                    // the HTML are fetched for it. The Spanned result is passed
                                    // through trimSpanned before it is shown.
                                    text = HtmlCompat.fromHtml(
                                        nonBlankBodyText,
                                        HtmlCompat.FROM_HTML_MODE_LEGACY,
                                        HtmlImageGetter(bodyTextView),
                                        null
                                    ).trimSpanned()

                                    movementMethod = linkMovementMethod

                                    // HTML can convert to blank text even when the source is not
                                    // blank; for example, "<p></p>" renders as nothing and is
                                    // treated as an error.
                                    if (!text.isNullOrBlank()) {
                                        contentView.visibility = View.VISIBLE
                                        errorView.visibility = View.GONE
                                        progressView.visibility = View.GONE
                                    } else {
                                        showError("handleUpdatedServicePage():\ntext = $text\nstatus is ${result.status}")
                                    }
                                }

                                // A screen view is tracked only after a successful page with a
                                // non-blank body, on the Default dispatcher. The class simple name
                                // is used, with a fixed name as fallback.
                                if (this@ServicePageFragment::jpTracking.isInitialized) {
                                    launch(Dispatchers.Default) {
                                        jpTracking.trackScreen(
                                            screenName = this@ServicePageFragment.getClassSimpleName() ?: "ServicePageFragment"
                                        )
                                    }
                                }
                            }
                        } else {
                            showError("handleUpdatedServicePage():\nservicePage == null || servicePage.bodyText.isNullOrBlank(): $servicePage == null || ${servicePage?.bodyText.isNullOrBlank()}\nstatus is ${result.status}")
                        }
                        continuation.resume(Unit)
                    }
                }
            }
            continuation.invokeOnCancellation { e ->
                e?.let {
                    JPLog.logException(Firebase.crashlytics, this@ServicePageFragment.getClassSimpleName(), it.fillInStackTrace())
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is created not attached to the container; the fragment manager attaches the
        // returned root.
        val viewBinding = FragmentServicePageBinding.inflate(inflater, container, false)
        binding = viewBinding

        getArticleListActivity()?.let { activity ->
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // Sets the host activity's divider to the primary color while this page is shown.
                activity.setDividerColor(ContextCompat.getColor(viewBinding.root.context, R.color.colorPrimary))
            }
        }

        // With no title, the section title is cleared through updateToolbar(null, true).
        title?.let { title ->
            getArticleListActivity()?.updateToolbar(title)
        } ?: getArticleListActivity()?.updateToolbar(null, true)

        // Retrying from the error sheet loads the page again
        viewBinding.constraintEmptyContent.showTechnicalErrorRetrySheet(R.string.bottom_sheet_dialog_fragment_technical_error_universal) {
            loadServicePage()
        }

        // Collection runs in the view lifecycle scope, so it ends when the view is destroyed. Each
        // value is rendered in its own child coroutine, so rendering does not hold up the
        // collector.
        viewLifecycleOwner.lifecycleScope.launch {
            resource.flowWithLifecycle(
                lifecycle,
                Lifecycle.State.STARTED
            ).collect {
                launch(Dispatchers.Main) {
                    binding?.handleUpdatedServicePage(result = it)
                }
            }
        }

        // The first load runs on IO in the fragment's lifecycle scope, while the collector above
        // is already watching `resource`.
        lifecycleScope.launch(Dispatchers.IO) {
            loadServicePage()
        }

        return viewBinding.root
    }

    /**
     * Clearing the binding before super makes later coroutine updates see null and skip the views.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param title Title.
         * @param url URL.
         * @return A new instance of fragment ServicePageFragment.
         */
        fun newInstance(title: String?, url: String?): ServicePageFragment =
            ServicePageFragment().apply {
                // The keys match the url and title getters; a null argument is stored as null and
                // read back as null.
                arguments = Bundle().apply {
                    putString("title_key", title)
                    putString("url_key", url)
                }
            }
    }
}
