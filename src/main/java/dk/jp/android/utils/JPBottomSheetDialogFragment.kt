/*
 * Shows a bottom sheet with three stacked containers (loading, general content and gift content)
 * and keeps exactly one of them visible through updateVisibilityFor. Callers store suspend setup
 * lambdas before the view is created, and onCreateView inflates the layout and launches each
 * stored lambda on the main thread in the view's scope. loadAndShowGift runs the gift flow: it
 * asks the article list activity's view model for gift access, fetches gift statistics, and then
 * fills either the gift container with share buttons or the general container with a limit,
 * no-access, offline or retry sheet. Every retry action re-enters loadAndShowGift from its start,
 * and onResume refreshes which share buttons are enabled.
 */
package dk.jp.android.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.viewbinding.ViewBinding
import dk.jp.android.databinding.BottomSheetDialogBinding
import dk.jp.android.databinding.BottomSheetDialogGiftContentBinding
import dk.jp.android.databinding.ConstraintEmptyContentBinding
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.bff.gift.getGiftLimitWithFallback
import dk.jp.android.entities.bff.gift.getGiftsGivenWithFallback
import dk.jp.android.entities.bff.gift.getHasLimitBeenReached
import dk.jp.android.entities.bff.gift.getNativeAppTokenHttpUrl
import dk.jp.android.entities.bff.gift.hasLimitBeenReachedAndArticleHasNotAlreadyBeenGiven
import dk.jp.android.entities.capi.article.Article
import app.analytics.bindShareButtons
import app.analytics.getArticleListActivity
import app.analytics.viewScope
import app.analytics.isEmailAvailable
import app.analytics.isMessengerAvailable
import app.analytics.isSmsAvailable
import app.analytics.setGiftDescription
import app.analytics.showGiftLimitSheet
import app.analytics.showLoadingWhile
import app.analytics.showMissingInternetConnectionSheet
import app.analytics.showNoAccessGiftSheet
import app.analytics.showTechnicalErrorRetrySheet
import gg.GiftShareTarget
import gift.GiftStatus
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dk.jp.android.R.string as StringResources

/**
 * Takes no constructor arguments, so all configuration goes through the setters, which must be
 * called before onCreateView reads the stored lambdas.
 */
class JPBottomSheetDialogFragment : LockedToPortraitBottomSheetDialogFragment() {

    /**
     * Runs against the whole sheet binding, and unlike the other two setups it is not followed by
     * a visibility change, so the lambda itself decides what is shown.
     */
    private var generalContentSetup: (suspend BottomSheetDialogBinding.() -> Unit)? = null
    /**
     * Fills the general container, and once it returns, onCreateView makes that container the only
     * visible one.
     */
    private var optionalContentSetup: (suspend ConstraintEmptyContentBinding.() -> Unit)? = null
    /**
     * Fills the gift container, and once it returns, onCreateView makes that container the only
     * visible one.
     */
    private var giftContentSetup: (suspend BottomSheetDialogGiftContentBinding.() -> Unit)? = null

    /**
     * Only stores the lambda. It runs the next time onCreateView is called, so setting it after
     * the view exists does not affect that view.
     */
    fun setGeneralContentSetup(doOnCreateView: suspend BottomSheetDialogBinding.() -> Unit) {
        this.generalContentSetup = doOnCreateView
    }

    /**
     * Applies a non-suspending update to the general container and then makes it the only visible
     * container, replacing whatever gift content, sheet or loading state was showing.
     */
    private fun updateGeneralContent(
            binding: BottomSheetDialogBinding,
            updateContent: ConstraintEmptyContentBinding.() -> Unit
    ) {
        binding.bottomSheetDialogContent.updateContent()
        updateVisibilityFor(binding, binding.bottomSheetDialogContent)
    }

    /**
     * Stored in the same way as the general setup and read only in onCreateView.
     */
    fun setOptionalContentSetup(doOnCreateView: suspend ConstraintEmptyContentBinding.() -> Unit) {
        this.optionalContentSetup = doOnCreateView
    }

    /**
     * The gift-container counterpart of updateGeneralContent: it runs the update on the gift
     * binding and then hides the loading and general containers.
     */
    private fun updateGiftContent(
                binding: BottomSheetDialogBinding,
                updateContent: BottomSheetDialogGiftContentBinding.() -> Unit
        ) {
        binding.bottomSheetDialogContentGift.updateContent()
        updateVisibilityFor(binding, binding.bottomSheetDialogContentGift)
    }

    /**
     * Chooses by the runtime type of the binding passed in, not by which property it came from.
     * ConstraintEmptyContentBinding shows the general container,
     * BottomSheetDialogGiftContentBinding shows the gift container, and any other binding type
     * shows the loading container. Each branch sets all three containers, so exactly one is
     * visible afterwards.
     */
    private fun updateVisibilityFor(binding: BottomSheetDialogBinding, viewBinding: ViewBinding) {
        when (viewBinding) {
            is ConstraintEmptyContentBinding -> {
                binding.bottomSheetDialogContentLoading.root.visibility = View.GONE
                binding.bottomSheetDialogContent.root.visibility = View.VISIBLE
                binding.bottomSheetDialogContentGift.root.visibility = View.GONE
            }
            is BottomSheetDialogGiftContentBinding -> {
                binding.bottomSheetDialogContentLoading.root.visibility = View.GONE
                binding.bottomSheetDialogContent.root.visibility = View.GONE
                binding.bottomSheetDialogContentGift.root.visibility = View.VISIBLE
            }
            else -> {
                binding.bottomSheetDialogContentLoading.root.visibility = View.VISIBLE
                binding.bottomSheetDialogContent.root.visibility = View.GONE
                binding.bottomSheetDialogContentGift.root.visibility = View.GONE
            }
        }
    }

    /**
     * Inflates without attaching to the container, because a fragment's onCreateView must return
     * an unattached view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetDialogBinding.inflate(inflater, container, false)
        binding.closeButton.setOnClickListener {
            JpApplication.appScope.launch(Dispatchers.Main) {
                dismiss()
            }
        }

        // Each stored setup runs in its own coroutine, so the three can interleave at suspension
        // points, and whichever finishes last decides the visible container. They are dispatched
        // to the main thread after this method has already returned the view.
        generalContentSetup?.let { doOnCreateView ->
            binding.root.viewScope.launch(
                    context = Dispatchers.Main
            ) {
                binding.doOnCreateView()
            }
        }

        optionalContentSetup?.let { doOnCreateView ->
            binding.root.viewScope.launch(
                    context = Dispatchers.Main
            ) {
                binding.bottomSheetDialogContent.doOnCreateView()
                // The visibility switches only after the suspend setup finishes, so while it is
                // suspended the earlier visibility stays in place.
                updateVisibilityFor(binding, binding.bottomSheetDialogContent)
            }
        }

        giftContentSetup?.let { doOnCreateView ->
            binding.root.viewScope.launch(
                    context = Dispatchers.Main
            ) {
                binding.bottomSheetDialogContentGift.doOnCreateView()
                updateVisibilityFor(binding, binding.bottomSheetDialogContentGift)
            }
        }

        return binding.root
    }

    /**
     * Runs on every resume, so the share buttons reflect which targets are available each time the
     * sheet returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        view?.let {
            it.context.getArticleListActivity()?.let { activity ->
                BottomSheetDialogBinding.bind(it).bottomSheetDialogContentGift.apply {
                    smsButton.isEnabled = activity.isSmsAvailable()
                    messengerButton.isEnabled = activity.isMessengerAvailable()
                    emailButton.isEnabled = activity.isEmailAvailable()
                }
            }
        }
    }

    /**
     * This must run in a coroutine, because the gift statistics fetch and retries suspend. It always
     * ends with one of the content containers shown, except in the null-statistics case.
     */
    suspend fun loadAndShowGift(binding: BottomSheetDialogBinding, article: Article) {
        // If no article list activity is found from the context, this is null, and the access
        // check below falls to its else branch.
        val viewModelReference = binding.root.context.getArticleListActivity()
                ?.articleListViewModelReference()
        // There are three outcomes: true goes on to fetch statistics, false shows the no-access
        // sheet, and null shows the technical error sheet. The null case comes from a missing
        // activity, reference or view model.
        when (viewModelReference?.get()?.hasGiftAccess()) {
            true -> {
                // If the view model can no longer be reached, the elvis default turns this into a
                // FAILED result with no statistics.
                val (giftResult, giftStatistics) = viewModelReference?.get()?.fetchGiftStatistics()
                        ?: Pair(GiftStatus.FAILED, null)

                // Each failure branch replaces the content through updateGeneralContent. Its retry
                // lambda calls loadAndShowGift again with the same binding and article, so a retry
                // repeats the access check and the fetch.
                when (giftResult) {
                    GiftStatus.FAILED ->
                        updateGeneralContent(binding) {
                            showTechnicalErrorRetrySheet(
                                    StringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                            ) {
                                loadAndShowGift(binding, article)
                            }
                        }
                    GiftStatus.SUCCESSFUL ->
                        giftStatistics?.let {
                            // When this check is false the share buttons are shown, and the
                            // separate limit flag is still handed to bindShareButtons below.
                            if (it.hasLimitBeenReachedAndArticleHasNotAlreadyBeenGiven(article.id)) {
                                updateGeneralContent(binding) {
                                    showGiftLimitSheet(it.getGiftLimitWithFallback())
                                }
                            } else {
                                // Fills the description from the given count and the limit, then
                                // wires share buttons whose callbacks can later swap this
                                // container for the general one or for the loading state.
                                updateGiftContent(binding) {
                                    setGiftDescription(
                                            it.getGiftsGivenWithFallback(),
                                            it.getGiftLimitWithFallback()
                                    )
                                    // setLoadingVisibility passes the loading binding, which is neither
                                    // content type, so updateVisibilityFor shows the loading
                                    // container until a callback swaps in other content.
                                    bindShareButtons(
                                            article,
                                            it.getNativeAppTokenHttpUrl(article.id),
                                            it.getHasLimitBeenReached(),
                                            setLoadingVisibility = {
                                                updateVisibilityFor(binding, binding.bottomSheetDialogContentLoading)
                                            },
                                            handleBackendError = { giftResponse ->
                                                when (giftResponse) {
                                                    // Backend failures reported after a share attempt
                                                    // get the same retry sheet as a failed initial
                                                    // fetch, and the retry reloads the statistics from
                                                    // scratch.
                                                    GiftStatus.FAILED -> {
                                                        updateGeneralContent(binding) {
                                                            showTechnicalErrorRetrySheet(
                                                                    StringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                                                            ) {
                                                                loadAndShowGift(binding, article)
                                                            }
                                                        }
                                                    }
                                                    // Same offline sheet as the fetch-time branch
                                                    // further down, so a share attempt without a
                                                    // connection also restarts the whole load on retry.
                                                    GiftStatus.MISSING_INTERNET_CONNECTION -> {
                                                        updateGeneralContent(binding) {
                                                            showMissingInternetConnectionSheet {
                                                                loadAndShowGift(binding, article)
                                                            }
                                                        }
                                                    }
                                                    // Offers login or dismissal. The coroutine below is
                                                    // launched on a newly created scope with no parent
                                                    // job, so the sheet's lifecycle does not cancel it.
                                                    GiftStatus.UNAUTHORIZED -> {
                                                        updateGeneralContent(binding) {
                                                            showNoAccessGiftSheet(
                                                                    loginAction = { reference ->
                                                                        viewModelReference?.get()?.getLoginHandler()?.login(reference)
                                                                    },
                                                                    action = { dismiss() }
                                                            )
                                                            // showLoadingWhile gets a predicate that is true
                                                            // only while the view model can be reached and
                                                            // reports a logged-in user. A view model that is
                                                            // gone counts as not logged in.
                                                            CoroutineScope(EmptyCoroutineContext).launch(context = Dispatchers.Main) {
                                                                showLoadingWhile {
                                                                    viewModelReference?.get()?.isLoggedIn() == true
                                                                }
                                                            }
                                                        }
                                                    }

                                                    else -> {

                                                    }
                                                }
                                            },
                                            handleLocalError = { shareTarget ->
                                                if (shareTarget == GiftShareTarget.LIMIT_REACHED) {
                                                    // LIMIT_REACHED from the share logic shows the same
                                                    // limit sheet as the check made before the buttons
                                                    // were shown. Any other local share target falls
                                                    // back to the retry sheet.
                                                    updateGeneralContent(binding) {
                                                        showGiftLimitSheet(it.getGiftLimitWithFallback())
                                                    }
                                                } else {
                                                    updateGeneralContent(binding) {
                                                        showTechnicalErrorRetrySheet(
                                                                StringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                                                        ) {
                                                            loadAndShowGift(binding, article)
                                                        }
                                                    }
                                                }
                                            },
                                            dismiss = {
                                                dismiss()
                                            }
                                    )
                                }
                            }
                        }
                    // Offline at fetch time, so the sheet's retry reruns the whole load, including
                    // the access check.
                    GiftStatus.MISSING_INTERNET_CONNECTION ->
                        updateGeneralContent(binding) {
                            showMissingInternetConnectionSheet {
                                loadAndShowGift(binding, article)
                            }
                        }
                    // Reached when access was granted but the fetch reported UNAUTHORIZED. It is
                    // handled exactly like having no gift access.
                    GiftStatus.UNAUTHORIZED -> {
                        updateGeneralContent(binding) {
                            showNoAccessGiftSheet(
                                    loginAction = { reference ->
                                        viewModelReference?.get()?.getLoginHandler()?.login(reference)
                                    },
                                    action = { dismiss() }
                            )
                            // Like the other no-access branches, this polls login state on a scope
                            // that is not tied to the view.
                            CoroutineScope(EmptyCoroutineContext).launch(context = Dispatchers.Main) {
                                showLoadingWhile {
                                    viewModelReference?.get()?.isLoggedIn() == true
                                }
                            }
                        }
                    }
                }
            }
            // Without gift access no statistics are fetched, and the user is offered login
            // instead.
            false -> {
                updateGeneralContent(binding) {
                    showNoAccessGiftSheet(
                            loginAction = { reference ->
                                viewModelReference?.get()?.getLoginHandler()?.login(reference)
                            },
                            action = { dismiss() }
                    )
                    // Uses the same logged-in predicate as the UNAUTHORIZED branches, again on a
                    // new scope not tied to the view.
                    CoroutineScope(EmptyCoroutineContext).launch(context = Dispatchers.Main) {
                        showLoadingWhile {
                            viewModelReference?.get()?.isLoggedIn() == true
                        }
                    }
                }
            }
            else -> {
                // Covers a missing activity, view model reference or view model. Retrying repeats
                // the same lookup from the binding's context.
                updateGeneralContent(binding) {
                    showTechnicalErrorRetrySheet(
                            StringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                    ) {
                        loadAndShowGift(binding, article)
                    }
                }
            }
        }
    }
}
