/*
 * Wires the gift bottom sheet's four share buttons (clipboard, SMS, Messenger, email) and renders
 * the gift description with its pass counts in bold. Each tap launches on the app scope and calls
 * startGiftFlow. startGiftFlow reuses the token passed at bind time or, if there is none, asks the
 * article list's view model for a new gift through requestGiftTokenForView. A target-specific
 * block runs only once a token URL exists. Each sender's result callback dismisses the sheet on
 * true and otherwise reports handleLocalError with that target, while backend statuses go to
 * handleBackendError.
 */
package app.analytics

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.R.string as StringResources
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.bff.gift.GiftedContentCreated
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.jp.android.databinding.BottomSheetDialogGiftContentBinding as BottomSheetGiftBinding
import gift.GiftStatus
import gg.GiftShareTarget
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The token, article and limit flag are captured once when the buttons are bound. A token fetched
 * during a tap is kept only in a local inside startGiftFlow, so each later tap without a bound
 * token requests a new gift.
 */
fun BottomSheetGiftBinding.bindShareButtons(
    article: Article?,
    token: HttpUrl?,
    isLimitReached: Boolean,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (GiftStatus) -> Unit,
    handleLocalError: (GiftShareTarget) -> Unit,
    dismiss: () -> Unit,
) {

    // Clipboard is the only target that also confirms success to the user, with a snackbar shown
    // before the sheet is dismissed.
    clipboardButton.setOnClickListener { view ->
        JpApplication.appScope.launch {
            startGiftFlow(
                view,
                token,
                isLimitReached,
                handleLocalError,
                setLoadingVisibility,
                handleBackendError,
                article
            ) { nativeAppToken, articleListActivity ->
                val clipboardLabelText = view.resources.getString(
                    StringResources.bottom_sheet_dialog_fragment_article_gift_clip_board_label
                )

                copyTextToClipboard(articleListActivity,
                    clipboardLabelText,
                    nativeAppToken
                ) {
                    // Any result other than true, including false, counts as a local clipboard
                    // failure rather than a backend one.
                    when (it) {
                        true -> {
                            articleListActivity.showSnackbar(
                                articleListActivity.getString(StringResources.bottom_sheet_dialog_fragment_article_gift_button_clip_board_copied),
                                true
                            )
                            dismiss()
                        }

                        else -> handleLocalError(GiftShareTarget.CLIP_BOARD)
                    }
                }
            }
        }
    }
    // The SMS body is a formatted resource with the token URL's string form as its argument, so
    // the link travels inside the text.
    smsButton.setOnClickListener { view ->
        JpApplication.appScope.launch {
            startGiftFlow(
                view,
                token,
                isLimitReached,
                handleLocalError,
                setLoadingVisibility,
                handleBackendError,
                article
            ) { nativeAppToken, articleListActivity ->

                val messageText = view.resources.getString(
                    StringResources.bottom_sheet_dialog_fragment_article_gift_sms_body,
                    nativeAppToken.toString()
                )

                sendSms(articleListActivity,
                    messageText
                ) {
                    when (it) {
                        true -> dismiss()
                        else -> handleLocalError(GiftShareTarget.SMS)
                    }
                }
            }
        }
    }
    // Messenger receives the HttpUrl itself; no message text is built here, unlike the SMS and
    // email paths.
    messengerButton.setOnClickListener { view ->
        JpApplication.appScope.launch {
            startGiftFlow(
                view,
                token,
                isLimitReached,
                handleLocalError,
                setLoadingVisibility,
                handleBackendError,
                article
            ) { nativeAppToken, articleListActivity ->
                shareToMessenger(articleListActivity,
                    nativeAppToken
                ) {
                    when (it) {
                        true -> dismiss()
                        else -> handleLocalError(GiftShareTarget.MESSENGER)
                    }
                }
            }
        }
    }
    emailButton.setOnClickListener { view ->
        JpApplication.appScope.launch {
            startGiftFlow(
                view,
                token,
                isLimitReached,
                handleLocalError,
                setLoadingVisibility,
                handleBackendError,
                article) { nativeAppToken, articleListActivity ->

                val subjectText = view.resources.getString(
                    StringResources.bottom_sheet_dialog_fragment_article_gift_email_subject
                )

                // Only the body carries the token; the subject is a fixed resource string.
                val messageText = view.resources.getString(
                    StringResources.bottom_sheet_dialog_fragment_article_gift_email_body,
                    nativeAppToken.toString()
                )

                sendEmail(articleListActivity,
                    subjectText,
                    messageText
                ) {
                    when (it) {
                        true -> dismiss()
                        else -> handleLocalError(GiftShareTarget.EMAIL)
                    }
                }
            }
        }
    }
}

/**
 * Builds the text in two stages. extraText is formatted from both counts, then embedded in the
 * main template with currentMonthPasses. For example, with 2 passes left and 5 this month,
 * extraText is built from (2, 5) and placed inside the description formatted with 5.
 */
fun BottomSheetGiftBinding.setGiftDescription(
    numberOfPassesLeft: Int,
    currentMonthPasses: Int) {
    val description = this.description
    val resources = description.resources
    val extraText = resources.getString(StringResources.bottom_sheet_dialog_fragment_article_gift_description_extra,
        numberOfPassesLeft,
        currentMonthPasses )

    val descriptionText = resources.getString(
        StringResources.bottom_sheet_dialog_fragment_article_gift_description,
        currentMonthPasses,
        extraText)

    // Bold the embedded extra text inside the full description
    val index = descriptionText.indexOf(extraText)
    // indexOf takes the first occurrence of extraText. The main template must embed extraText
    // unchanged for the resulting range to fall inside the string.
    val spannableString = SpannableString(descriptionText)
    // With index 10 and an extraText of length 20, characters 10 to 29 are bolded.
    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unbolded.
    spannableString.setSpan(
        StyleSpan(Typeface.BOLD),
        index, index + extraText.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    description.text = spannableString
}

/**
 * startGiftFlow is not a suspend function. It returns as soon as its inner launch starts, so the
 * appScope coroutine in each click listener ends at once. The real work runs on the activity's
 * lifecycleScope on Main and is cancelled together with that scope.
 */
private fun startGiftFlow(
    view: View,
    token: HttpUrl?,
    isLimitReached: Boolean,
    handleLocalError: (GiftShareTarget) -> Unit,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (GiftStatus) -> Unit,
    article: Article?,
    block: suspend (HttpUrl, ArticleListActivity) -> Unit
) {
    // If the view's context does not resolve to an ArticleListActivity, the tap does nothing and
    // no callback fires.
    val articleListActivity = view.context.getArticleListActivity() ?: return
    articleListActivity.lifecycleScope.launch(Dispatchers.Main) {
            var theToken: HttpUrl? = token
            when (val articleObj = article) {
                // A null article ends the flow silently: no loading state is shown and no error
                // callback is called.
                null -> return@launch
                else -> when (theToken) {
                    null -> {

                        // The limit is checked only when no token was bound, so a bound token is
                        // shared even when isLimitReached is true.
                        if (isLimitReached) {
                            handleLocalError(GiftShareTarget.LIMIT_REACHED)
                            return@launch

                        } else {
                            // The loading state is triggered only on this path, just before the
                            // network request.
                            setLoadingVisibility()

                            val giftResult =
                                view.requestGiftTokenForView(articleObj.id)

                            theToken = when (giftResult.first) {
                                GiftStatus.SUCCESSFUL -> {

                                    // A SUCCESSFUL status with no payload is logged to Crashlytics
                                    // and yields no token. A payload whose nativeAppTokenUrl is
                                    // null or not a valid URL also yields null, without a log
                                    // entry.
                                    when (val giftedContentCreated = giftResult.second) {
                                        null -> {
                                            JPLog.Companion.logException(
                                                Firebase.crashlytics,
                                                articleListActivity.getClassSimpleName(),
                                                Exception("\"giftedContentCreated == null\" while \"articleGiftResultEnum == ArticleGiftResultEnum.SUCCESSFUL\"")
                                                    .fillInStackTrace(),
                                                ""
                                            )
                                            null
                                        }

                                        else -> giftedContentCreated.nativeAppTokenUrl?.toHttpUrlOrNull()
                                    }
                                }
                                else -> giftResult.first.let {
                                    // Every non-SUCCESSFUL status is passed to the caller
                                    // unchanged, and the token stays null.
                                    handleBackendError(it)
                                    null
                                }
                            }
                        }
                    }
                }
            }
            // Every failure path above leaves theToken null, so the share block runs only with a
            // usable URL and the activity found at the start.
            theToken
                ?.let {
                    block(it, articleListActivity)
                }
        }
}

// Fetches the gift result for the article on the main thread; fails when the article list is gone
private suspend fun View.requestGiftTokenForView(articleId: Int): Pair<GiftStatus, GiftedContentCreated?> =
    coroutineScope {

        // A child coroutine on Main resolves the activity again from the view's context and
        // resumes the continuation with createGift's pair. If the activity, its reference or the
        // referenced view model is missing, it resumes with (FAILED, null) instead. Because the
        // child runs inside coroutineScope, this call does not return until that child finishes.
        suspendCancellableCoroutine { cont ->

            launch(Dispatchers.Main)
            {

                context.getArticleListActivity()
                    ?.articleListViewModelReference()
                    ?.get()?.let {
                        cont.resume(it.createGift(articleId))
                    }
                    ?: cont.resume(
                        Pair(
                            GiftStatus.FAILED, null
                        )
                    )
            }

            // The cancellation handler only logs. The cause is null on normal completion, so only
            // a real cancellation reaches Crashlytics.
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.Companion.logException(
                        Firebase.crashlytics,
                        "BottomSheetDialogContentGiftBinding",
                        it.fillInStackTrace()
                    )
                }
            }
        }
    }
