/*
 * Fills a shared empty-content binding with the title, description and buttons for bottom sheets
 * about technical errors, missing internet, missing access, gift limits and the reading list. Each
 * public `show…` extension calls the private setters, which load string resources into the
 * binding's views and make them visible. Button handlers wrap every click in a coroutine on the
 * application scope. Retry handlers start `tryAgain` in their own coroutine, so any dismissal that
 * follows runs without waiting for the retry to finish. Clearing the reading list runs through
 * `clearReadingListAndShowResult`, which opens a second sheet chosen by the repository result.
 */
package app.analytics

import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.config.SubscriptionMatrixRepository
import app.readinglist.LoadResult
import app.readinglist.ReadingListAction
import app.readinglist.ReadingListRepositoryProvider
import app.sync.FetchMode
import dk.jp.android.R
import dk.jp.android.app.JpApplication
import dk.jp.android.databinding.ConstraintEmptyContentBinding
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.JPBottomSheetDialogFragment
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun ConstraintEmptyContentBinding.showTechnicalErrorSheet(
    message: Int,
    dismiss: () -> Unit,
    tryAgain: suspend () -> Unit
) {
    setTitle(R.string.bottom_sheet_dialog_fragment_technical_error_title)
    setDescription(message)
    setPrimaryButton(
        stringRes = R.string.bottom_sheet_dialog_fragment_technical_error_call_to_action,
        action = View.OnClickListener {
            // A fresh scope is used for the retry, so it is not cancelled when the sheet is
            // dismissed on the next statement.
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                tryAgain()
            }

            // Runs right after the retry is launched, not after it completes.
            dismiss()
        }
    )
}

fun ConstraintEmptyContentBinding.showNoAccessSheet(
    action: (() -> Unit)?,
    loginAction: suspend (WeakReference<ArticleListActivity>) -> Unit
) {
    setTitleWithSuffix(
        R.string.bottom_sheet_dialog_fragment_no_access_title,
        R.string.bottom_sheet_dialog_fragment_no_access_title_suffix
    )
    setDescriptionWithName(
        R.string.bottom_sheet_dialog_fragment_no_access_description,
        R.string.bottom_sheet_dialog_fragment_no_access_description_name
    )
    setPrimaryButton(
        R.string.bottom_sheet_dialog_fragment_no_access_call_to_action,
        View.OnClickListener { view ->
            val helpUrl = SubscriptionMatrixRepository.getMatrixUrl()
            // The access action runs whether or not the link could be opened.
            view.context.openLinkIfOnline(helpUrl)
            action?.invoke()
        }
    )
    setSecondaryButton(
        R.string.bottom_sheet_dialog_fragment_no_access_extra_text,
        R.string.bottom_sheet_dialog_fragment_no_access_extra_button,
        View.OnClickListener { view ->
            view.context.getArticleListActivity()?.let {
                // Runs in the activity's lifecycle scope, so the login and the follow-up action
                // are cancelled if the activity is destroyed.
                it.lifecycleScope.launch(Dispatchers.Main) {
                    loginAction(WeakReference(it))
                    // Called only after `loginAction` has returned.
                    action?.invoke()
                }
            }
        }
    )
}

fun ConstraintEmptyContentBinding.showNoAccessGiftSheet(
    action: (() -> Unit)?,
    loginAction: suspend (WeakReference<ArticleListActivity>) -> Unit
) {
    setTitleWithSuffix(
        R.string.bottom_sheet_dialog_fragment_no_access_title,
        R.string.bottom_sheet_dialog_fragment_no_access_title_suffix
    )
    // Same layout as the no-access sheet, but the description gets a second format argument, the
    // string "5".
    setDescriptionWithNameCount(
        R.string.bottom_sheet_dialog_fragment_no_access_gift_description,
        R.string.bottom_sheet_dialog_fragment_no_access_description_name,
        5
    )
    setPrimaryButton(
        R.string.bottom_sheet_dialog_fragment_no_access_call_to_action,
        View.OnClickListener { view ->
            val helpUrl = SubscriptionMatrixRepository.getMatrixUrl()
            view.context.openLinkIfOnline(helpUrl)
            action?.invoke()
        }
    )
    setSecondaryButton(
        R.string.bottom_sheet_dialog_fragment_no_access_extra_text,
        R.string.bottom_sheet_dialog_fragment_no_access_extra_button,
        View.OnClickListener { view ->
            view.context.getArticleListActivity()?.let {
                it.lifecycleScope.launch(Dispatchers.Main) {
                    loginAction(WeakReference(it))
                    action?.invoke()
                }
            }
        }
    )
}

/**
 * Sets only the title and the description, so any buttons keep whatever state the binding already
 * had.
 */
fun ConstraintEmptyContentBinding.showGiftLimitSheet(limit: Int) {
    setTitle(R.string.bottom_sheet_dialog_fragment_article_gift_limit_title)
    setDescriptionFormatted(
        R.string.bottom_sheet_dialog_fragment_article_gift_limit_description,
        limit.toString()
    )
}

fun ConstraintEmptyContentBinding.showClearReadingListSheet(
    supportFragmentManager: FragmentManager,
    dismiss: () -> Unit
) {
    setTitle(R.string.bottom_sheet_dialog_fragment_clear_reading_list_title)
    setDescription(R.string.bottom_sheet_dialog_fragment_clear_reading_list_description)
    setPrimaryButton(
        R.string.bottom_sheet_dialog_fragment_clear_reading_list_call_to_action,
        View.OnClickListener { view ->
            clearReadingListAndShowResult(
                supportFragmentManager,
                view,
                dismiss
            )
        }
    )
    // Passing null for `textRes` leaves the extra text untouched, so only the underlined dismiss
    // button is set up.
    setSecondaryButton(
        textRes = null,
        extraTextRes = R.string.bottom_sheet_dialog_fragment_clear_reading_list_extra_button,
        action = View.OnClickListener {
            dismiss()
        }
    )
}

/**
 * Clears the reading list, then shows a follow-up sheet chosen by the result. The retry buttons
 * call this function again, so each failure can open another sheet.
 */
private fun clearReadingListAndShowResult(
    supportFragmentManager: FragmentManager,
    view: View,
    dismiss: () -> Unit
) {
    // Each call gets its own scope, so a retry launched from a follow-up sheet runs on its own and
    // is not tied to the first attempt.
    CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
        // A new provider is built from the application context on every call, not from the sheet's
        // view.
        val repository = ReadingListRepositoryProvider(view.context.applicationContext).repository
        when (repository.clearReadingList()) {

            LoadResult.CLEARED -> {
                // On success, no sheet is shown. The first page is fetched again in
                // offline-with-fallback mode to refresh the list.
                repository.fetchReadingListPage(0, FetchMode.OFFLINE_WITH_FALLBACK)
            }
            LoadResult.UNAUTHORIZED -> {
                val dialog = JPBottomSheetDialogFragment()
                // The content setup hides the secondary controls only if the article list's view
                // model reports loaded at the time it runs.
                dialog.setOptionalContentSetup {
                    showLoadingWhile(
                        stateCondition = {
                            dialog.getArticleListActivity()
                                ?.articleListViewModelReference()
                                ?.get()
                                ?.isLoaded() == true
                        }
                    )
                }
                // `showNow` commits synchronously, so the sheet is attached before the original
                // sheet is dismissed.
                dialog.showNow(supportFragmentManager, null)
            }

            LoadResult.MISSING_INTERNET_CONNECTION -> {
                val dialog = JPBottomSheetDialogFragment()
                dialog.setOptionalContentSetup {
                    showMissingInternetForSource(
                        ReadingListAction.CLEAR,
                        { dialog.dismiss() },
                        { clearReadingListAndShowResult(supportFragmentManager, view, dismiss) });
                }
                dialog.showNow(supportFragmentManager, null)
            }

            else -> {
                val dialog = JPBottomSheetDialogFragment()
                dialog.setOptionalContentSetup {
                    showTechnicalErrorForSource(
                        ReadingListAction.CLEAR,
                        { dialog.dismiss() },
                        { clearReadingListAndShowResult(supportFragmentManager, view, dismiss) });
                }
                dialog.showNow(supportFragmentManager, null)
            }
        }
        // Runs after every branch, including success, so the original sheet closes once its
        // follow-up sheet has been shown.
        dismiss()
    }
}

fun ConstraintEmptyContentBinding.showReadingListEmpty() {
    setTitle(R.string.article_reading_list_empty_title)
    setDescriptionWithIcon(
        R.string.article_reading_list_empty_description,
        R.drawable.ic_navigation_bottom_reading_list
    )
}

fun ConstraintEmptyContentBinding.showMissingInternetForSource(
    errorSourceEnum: ReadingListAction,
    dismiss: () -> Unit,
    tryAgain: suspend () -> Unit
) {
    setTitle(R.string.bottom_sheet_dialog_fragment_missing_internet_connection_title)
    setDescription(
        when (errorSourceEnum) {
            ReadingListAction.ADD -> R.string.bottom_sheet_dialog_fragment_missing_internet_connection_add_description
            ReadingListAction.REMOVE -> R.string.bottom_sheet_dialog_fragment_missing_internet_connection_remove_description
            ReadingListAction.CLEAR -> R.string.bottom_sheet_dialog_fragment_missing_internet_connection_clear_description
        }
    )
    setPrimaryButton(
        R.string.bottom_sheet_dialog_fragment_missing_internet_connection_call_to_action,
        View.OnClickListener {
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                tryAgain()
            }

            dismiss()
        }
    )
}

fun ConstraintEmptyContentBinding.showMissingInternetConnectionSheet(tryAgain: suspend () -> Unit) {
    setTitle(R.string.bottom_sheet_dialog_fragment_missing_internet_connection_title)
    setDescription(R.string.bottom_sheet_dialog_fragment_missing_internet_connection_gift_description)
    setPrimaryButton(
        R.string.bottom_sheet_dialog_fragment_missing_internet_connection_call_to_action,
        View.OnClickListener {
            // Unlike the other retry sheets, there is no dismiss call, so this sheet stays open
            // while the retry runs.
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                tryAgain()
            }
        }
    )
}

fun ConstraintEmptyContentBinding.showTechnicalErrorForSource(
    errorSourceEnum: ReadingListAction,
    dismiss: () -> Unit,
    tryAgain: suspend () -> Unit
) {
    setTitle(R.string.bottom_sheet_dialog_fragment_technical_error_title)
    setDescription(
        when (errorSourceEnum) {
            ReadingListAction.ADD -> R.string.bottom_sheet_dialog_fragment_technical_error_add_description
            ReadingListAction.REMOVE -> R.string.bottom_sheet_dialog_fragment_technical_error_remove_description
            ReadingListAction.CLEAR -> R.string.bottom_sheet_dialog_fragment_technical_error_clear_description
        }
    )
    setPrimaryButton(
        R.string.bottom_sheet_dialog_fragment_technical_error_call_to_action,
        View.OnClickListener {
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                tryAgain()
            }

            dismiss()
        }
    )
}

// Hides the extra text and secondary button once the condition holds, e.g. when the article list is loaded.
suspend fun ConstraintEmptyContentBinding.showLoadingWhile(stateCondition: suspend () -> Boolean) {
    coroutineScope {
        // The caller suspends until the launched child has checked the condition once and set the
        // visibilities. The condition is not polled again.
        suspendCoroutine { continuation ->
            launch(Dispatchers.Main) {
                stateCondition().let {
                    extraText.visibility = if (it) View.GONE else View.VISIBLE
                    secondaryButton.visibility = if (it) View.GONE else View.VISIBLE
                    // A false result makes all three views visible, even if the setters had left
                    // them hidden.
                    secondaryContainer.visibility = if (it) View.GONE else View.VISIBLE
                }
                continuation.resume(Unit)
            }
        }
    }
}

fun ConstraintEmptyContentBinding.showMissingInternetUniversal() {
    // Only the description is set. The title and buttons keep whatever state the binding already
    // had.
    setDescription(R.string.bottom_sheet_dialog_fragment_missing_internet_connection_universal)
}

/**
 * Passes a no-op dismiss, so the sheet stays open after "try again" is pressed.
 */
fun ConstraintEmptyContentBinding.showTechnicalErrorRetrySheet(message: Int, tryAgain: suspend () -> Unit) =
    showTechnicalErrorSheet(message, {}, tryAgain)

fun ConstraintEmptyContentBinding.showTechnicalErrorUniversal() {
    setDescription(R.string.bottom_sheet_dialog_fragment_technical_error_universal)
}

private fun ConstraintEmptyContentBinding.setTitle(textRes: Int) {
    title.apply {
        text = resources.getString(textRes)
        visibility = View.VISIBLE
    }
}

private fun ConstraintEmptyContentBinding.setTitleWithSuffix(textRes: Int, suffixRes: Int) {
    title.apply {
        val suffix = resources.getString(suffixRes)
        // The suffix string is inserted as the title's format argument.
        text = resources.getString(textRes, suffix)
        visibility = View.VISIBLE
    }
}

private fun ConstraintEmptyContentBinding.setDescription(textRes: Int) {
    description.apply {
        text = resources.getString(textRes)
        visibility = View.VISIBLE
    }
}

private fun ConstraintEmptyContentBinding.setDescriptionWithName(textRes: Int, nameRes: Int) {
    val name = description.resources.getString(nameRes)
    setDescriptionFormatted(textRes, name)
}

private fun ConstraintEmptyContentBinding.setDescriptionWithNameCount(textRes: Int, nameRes: Int, count: Int) {
    description.apply {
        val name = resources.getString(nameRes)
        // The count is formatted as a string, so the resource's second placeholder must take a
        // string argument.
        text = resources.getString(textRes, name, count.toString())
        visibility = View.VISIBLE
    }
}

private fun ConstraintEmptyContentBinding.setDescriptionFormatted(textRes: Int, argument: String) {
    description.apply {
        text = resources.getString(textRes, argument)
        visibility = View.VISIBLE
    }
}

// Replaces the "[READING_LIST_LOGO]" placeholder with the given icon, sized to 1.5 lines.
private fun ConstraintEmptyContentBinding.setDescriptionWithIcon(textRes: Int, iconRes: Int) {
    description.apply {
        // For example, a line height of 40 px gives a 60 px square icon.
        val size = (lineHeight * 1.5).roundToInt()
        // If the drawable cannot be loaded, the description is left unchanged and stays in its
        // earlier visibility.
        val drawable = AppCompatResources.getDrawable(context, iconRes) ?: return
        drawable.setBounds(0, 0, size, size)
        val span = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
        val string = resources.getString(textRes)
        val builder = SpannableStringBuilder(string)
        builder.setSpan(
            span,
            string.indexOf("[READING_LIST_LOGO]"),
            string.indexOf("[READING_LIST_LOGO]") + 19,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        text = builder
        visibility = View.VISIBLE
    }
}

private fun ConstraintEmptyContentBinding.setPrimaryButton(stringRes: Int, action: View.OnClickListener) {
    primaryButton.apply {
        text = resources.getString(stringRes)
        // Every click launches a new coroutine on the application scope, so repeated taps each run
        // the action again.
        setOnClickListener { view ->
            JpApplication.appScope.launch {
                action.onClick(view)
            }
        }
        visibility = View.VISIBLE
    }
}

private fun ConstraintEmptyContentBinding.setSecondaryButton(
    textRes: Int?,
    extraTextRes: Int,
    action: View.OnClickListener
) {
    // The container is shown even when neither the extra text nor its content ends up set.
    secondaryContainer.visibility = View.VISIBLE
    if (textRes != null) {
        val string = secondaryContainer.resources.getString(textRes)
        val displayText = string.toDisplayTextOrNull()
        // Null or blank text leaves the extra text's visibility as it was, not forced to gone.
        if (displayText != null) {
            extraText.apply {
                text = displayText
                visibility = View.VISIBLE
            }
        }
    }
    secondaryButton.apply {
        // Adds underline to the existing paint flags with a bitwise or, keeping the flags already
        // set.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        text = resources.getString(extraTextRes)
        setOnClickListener { view ->
            JpApplication.appScope.launch {
                action.onClick(view)
            }
        }
        visibility = View.VISIBLE
    }
}

/** Runs a button's action on the main thread in the given scope. */
private fun CoroutineScope.launchTask(action: suspend () -> Unit) {
    launch(Dispatchers.Main) { action() }
}

/** The text as shown on a sheet; blank text shows nothing. */
private fun String.toDisplayTextOrNull(): CharSequence? = nonBlankOrNull()
