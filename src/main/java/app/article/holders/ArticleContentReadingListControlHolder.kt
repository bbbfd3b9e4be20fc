/*
 * Shows an add/remove reading-list button for one article block and toggles that article's
 * membership when tapped. bindContent stores the block's article id, and render draws the button
 * for the state the caller passes in. A tap starts a coroutine in the application scope. That
 * coroutine checks sync and connectivity, reports the new state to the caller before the
 * repository answers, then confirms or rolls it back. Failures open a bottom sheet whose retry
 * repeats the same toggle.
 */
package app.article.holders

import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import dk.jp.android.R
import app.analytics.extractContentArticleId
import app.analytics.showLoadingWhile
import app.analytics.showMissingInternetForSource
import app.analytics.showNoAccessSheet
import app.analytics.showTechnicalErrorForSource
import app.analytics.getArticleListActivity
import app.analytics.nonBlankOrNull
import app.analytics.toVisibility
import app.article.blocks.ArticleReadingListControlBlock
import app.article.blocks.ContentItem
import dk.jp.android.databinding.ReadingListControlBinding
import app.readinglist.LoadResult
import app.readinglist.ReadingListAction
import app.readinglist.ReadingListRepositoryProvider
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.JPBottomSheetDialogFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ArticleContentReadingListControlHolder(itemView: View) : ArticleContentHolder(itemView),
    View.OnAttachStateChangeListener {

    override fun bindContent(content: ContentItem) {
        // Blank ids become null so render hides the control; the cast fails for any block type
        // other than ArticleReadingListControlBlock.
        articleId = (content as ArticleReadingListControlBlock).articleId?.nonBlankOrNull()
    }

    /**
     * The caller owns the state: isInReadingList picks icon, text and the action a tap performs,
     * and onUpdate receives each state change so the caller can re-render.
     */
    fun render(isInReadingList: Boolean, onUpdate: (LoadResult) -> Unit) {
        val binding = ReadingListControlBinding.bind(itemView)
        val articleId = this.articleId?.extractContentArticleId()
        // No usable id means nothing can be toggled, so the whole control is removed from layout.
        if (articleId == null) {
            binding.root.visibility = View.GONE
            return
        }
        if (isInReadingList) {
            binding.icon.setImageDrawable(
                AppCompatResources.getDrawable(itemView.context, R.drawable.ic_reading_list_check_icon),
            )
            binding.label.text =
                itemView.context.getString(R.string.article_content_reading_list_control_remove_text)
        } else {
            binding.icon.setImageDrawable(
                AppCompatResources.getDrawable(itemView.context, R.drawable.ic_navigation_bottom_reading_list),
            )
            binding.label.text =
                itemView.context.getString(R.string.article_content_reading_list_control_add_text)
        }
        // The label is made visible or hidden according to whether the chosen string has any
        // non-blank text.
        binding.label.visibility = (!binding.label.text.isBlank()).toVisibility()
        // The listener captures this render's isInReadingList, so a tap acts on the state drawn,
        // not on any later one.
        binding.root.setOnClickListener { view ->
            onReadingListClick(isInReadingList, onUpdate, articleId, view)
        }
        binding.root.visibility = View.VISIBLE
    }

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
    }

    private fun onReadingListClick(
        isInReadingList: Boolean,
        onUpdate: (LoadResult) -> Unit,
        articleId: String,
        view: View,
    ) {
        // Runs in the application-wide scope rather than one tied to this holder; if the view's
        // context yields no ArticleListActivity, the tap does nothing.
        JpApplication.appScope.launch {
            (view.context.getArticleListActivity())?.let { activity ->
                toggleReadingList(isInReadingList, onUpdate, articleId, activity)
            }
        }
    }

    private suspend fun toggleReadingList(
        isInReadingList: Boolean,
        onUpdate: (LoadResult) -> Unit,
        articleId: String,
        activity: ArticleListActivity,
    ): Unit = coroutineScope {
        // The body runs on the main thread inside this scope, and the continuation is resumed on
        // every exit path so the call returns only after the work is done.
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                val repository = ReadingListRepositoryProvider(activity.applicationContext).repository
                // Connectivity is checked only when sync is available; otherwise the toggle goes
                // ahead even while offline.
                if (repository.isSyncAvailable() && NetworkConnectivityMonitor.isConnected().not()) {
                    showMissingInternetSheet(activity, actionFor(isInReadingList)) {
                        toggleReadingList(
                            isInReadingList,
                            onUpdate,
                            articleId,
                            activity
                        )
                    }
                    continuation.resume(Unit)
                    return@launch
                }
                // Without sync enabled the user is sent to sign in and no change is attempted.
                if (repository.isSyncEnabled().not()) {
                    showSignInSheet(activity)
                    continuation.resume(Unit)
                    return@launch
                }
                // The new state is pushed to onUpdate before the repository call, so the icon
                // flips at once; a failure below reverts it.
                if (isInReadingList.not()) {
                    activity.addToReadingList(articleId)
                    onUpdate(LoadResult.IS_IN_READING_LIST)
                } else {
                    activity.removeFromReadingList()
                    onUpdate(LoadResult.IS_NOT_IN_READING_LIST)
                }
                // The repository returns a result plus an optional action describing what it
                // attempted.
                val (result, resultAction) = repository.toggleReadingList(articleId)
                // Fall back to the action implied by the current state
                val action = resultAction ?: actionFor(isInReadingList)
                // A toggle that did not go through puts back the state shown before it.
                if (result == LoadResult.UNAUTHORIZED || result == LoadResult.MISSING_INTERNET_CONNECTION || result == LoadResult.FAILED) {
                    // Example: isInReadingList is true, the tap first reports
                    // IS_NOT_IN_READING_LIST, then the repository returns FAILED, so
                    // IS_IN_READING_LIST is sent back and the check icon returns.
                    onUpdate(if (isInReadingList) LoadResult.IS_IN_READING_LIST else LoadResult.IS_NOT_IN_READING_LIST)
                }
                // Each retry calls toggleReadingList with the original isInReadingList, so a retry
                // repeats the same add or remove rather than reversing it.
                when (result) {
                    LoadResult.UNAUTHORIZED -> showSignInSheet(activity)

                    LoadResult.MISSING_INTERNET_CONNECTION -> showMissingInternetSheet(activity, action) {
                        toggleReadingList(
                            isInReadingList,
                            onUpdate,
                            articleId,
                            activity
                        )
                    }

                    LoadResult.FAILED -> showTechnicalErrorSheet(activity, action) {
                        toggleReadingList(isInReadingList, onUpdate, articleId, activity)
                    }

                    LoadResult.ADDED, LoadResult.REMOVED -> onUpdate(result)
                    else -> onUpdate(result)
                }
                continuation.resume(Unit)
            }
            // Logs only when cancellation carries a cause.
            continuation.invokeOnCancellation { e ->
                if (e != null) {
                    JPLog.logException(Firebase.crashlytics, "ArticleContentReadingListControlHolder", e)
                }
            }
        }
    }

    /**
     * showNow attaches the sheet synchronously; its dismiss callback closes it and its retry
     * callback runs the suspend retry.
     */
    private fun showMissingInternetSheet(
        activity: ArticleListActivity,
        action: ReadingListAction,
        retry: suspend () -> Unit,
    ) {
        val bottomSheet = JPBottomSheetDialogFragment()
        bottomSheet.setOptionalContentSetup {
            showMissingInternetForSource(
                action,
                { bottomSheet.dismiss() },
                { retry() },
            )
        }
        bottomSheet.showNow(activity.supportFragmentManager, null)
    }

    /**
     * The sign-in action runs only if the activity's view-model reference still yields a view
     * model with a login handler; otherwise it does nothing.
     */
    private fun showSignInSheet(activity: ArticleListActivity) {
        val bottomSheet = JPBottomSheetDialogFragment()
        bottomSheet.setOptionalContentSetup {
            showNoAccessSheet(
                { bottomSheet.dismiss() },
                { showLoadingWhile ->
                    val authService =
                        activity.articleListViewModelReference().get()?.getLoginHandler()
                    authService?.awaitSignIn(showLoadingWhile)
                }
            )
            // The block reports whether the user is logged in, and it reports false when the view
            // model is no longer available.
            showLoadingWhile {
                val articleListViewModel = activity.articleListViewModelReference().get()
                var showLoading = false
                if (articleListViewModel != null) {
                    showLoading = articleListViewModel.isLoggedIn()
                }
                showLoading
            }
        }
        bottomSheet.showNow(activity.supportFragmentManager, null)
    }

    /**
     * Built the same way as the missing-internet sheet, but with the technical-error content for
     * the given action.
     */
    private fun showTechnicalErrorSheet(
        activity: ArticleListActivity,
        action: ReadingListAction,
        retry: suspend () -> Unit,
    ) {
        val bottomSheet = JPBottomSheetDialogFragment()
        bottomSheet.setOptionalContentSetup {
            showTechnicalErrorForSource(
                action,
                { bottomSheet.dismiss() },
                { retry() },
            )
        }
        bottomSheet.showNow(activity.supportFragmentManager, null)
    }

    /**
     * Maps current membership to the action a tap performs: an article already in the list gives
     * REMOVE, any other gives ADD.
     */
    private fun actionFor(isInReadingList: Boolean): ReadingListAction = if (isInReadingList) {
        ReadingListAction.REMOVE
    } else {
        ReadingListAction.ADD
    }
}
