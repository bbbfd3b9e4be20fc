/*
 * Binds an article's share row and an optional gift row. bindContent stores the article, builds a
 * plain-text share intent and wires both click areas, and each click launches a coroutine on the
 * application scope. Sharing starts the intent from the hosting ArticleListActivity; if that
 * throws, the error is logged and a technical error sheet offers a retry. A gift click shows its
 * sheet on the main thread using the last stored article.
 */
package app.article.holders

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.analytics.getArticleListActivity
import app.analytics.showTechnicalErrorSheet
import app.analytics.toVisibility
import app.article.blocks.ArticleBlock
import app.article.blocks.ContentItem
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.databinding.ArticleShareGiftBinding
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.JPBottomSheetDialogFragment
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.AuthConstants
import dk.jp.android.R.string as StringResources

class ArticleShareGiftHolder(view: View) : ArticleContentHolder(view) {
    private val binding = ArticleShareGiftBinding.bind(itemView)
    private var article: Article? = null

    override fun bindContent(content: ContentItem) {
        // Content that is not an ArticleBlock, or that has no article, leaves the stored article
        // and the existing listeners unchanged.
        if (content !is ArticleBlock) {
            return
        }
        val article = content.article ?: return
        this.article = article

        // Gifting is offered only if the config flag is on, locked is exactly true (null counts as
        // false), and the article does not need light access.
        val showGiftIfSupported =
            AuthConstants.show_article_content_gift_if_article_supports_it && article.locked == true && !article.articleIsNeedingLightAccess
        val intent =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, article.titles?.default?.trim())
                putExtra(Intent.EXTRA_TEXT, article.desktopUrl)
            }
        binding.shareClickArea.setOnClickListener { clickArea -> onShareClick(intent, clickArea) }
        binding.bindGiftButtons(showGiftIfSupported)
    }

    private fun ArticleShareGiftBinding.bindGiftButtons(supportsGift: Boolean) {
        // The listener is set even when gifting is unsupported. All four gift views get the same
        // visibility from the flag, and a click with false only resumes without showing anything.
        giftClickArea.setOnClickListener { view -> onGiftClick(supportsGift, view) }
        giftIcon.setVisibility(supportsGift.toVisibility())
        giftClickArea.setVisibility(supportsGift.toVisibility())
        giftLabel.setVisibility(supportsGift.toVisibility())
        giftDivider.setVisibility(supportsGift.toVisibility())
    }

    fun onShareClick(intent: Intent, view: View) {
        JpApplication.appScope.launch {
            shareArticle(view, intent)
        }
    }

    fun onGiftClick(supportsGift: Boolean, view: View) {
        JpApplication.appScope.launch {
            showGiftSheet(view, supportsGift)
        }
    }

    // Shows the gift sheet on the main thread and suspends until that work is done.
    private suspend fun showGiftSheet(view: View, supportsGift: Boolean) {
        coroutineScope {
            // The child launched on Main resumes the continuation after showNow has committed the
            // sheet. It resumes at once when gifting is unsupported or no activity or article is
            // found. coroutineScope also waits for that child.
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    if (supportsGift) {
                        val activity: FragmentActivity? = view.context.getArticleListActivity()
                        // Copied to a local so the mutable property can be smart-cast after the
                        // null check.
                        val article = article
                        if (activity != null && article != null) {
                            val bottomSheet = JPBottomSheetDialogFragment()
                            bottomSheet.setGeneralContentSetup {
                                bottomSheet.loadAndShowGift(this, article)
                            }
                            bottomSheet.showNow(activity.supportFragmentManager, null)
                        }
                    }
                    continuation.resume(Unit)
                }
                // Only cancellation with a cause is logged.
                continuation.invokeOnCancellation {
                    if (it != null) {
                        JPLog.logException(
                            Firebase.crashlytics,
                            "ArticleContentShareGiftHolder",
                            it
                        )
                    }
                }
            }
        }
    }

    private fun shareArticle(view: View, shareIntent: Intent) {
        // Does nothing if the view's context does not resolve to an ArticleListActivity.
        val activity: ArticleListActivity? = view.context.getArticleListActivity()
        if (activity != null) {
            try {
                activity.startActivity(shareIntent)
            } catch (e: Exception) {
                JPLog.logException(Firebase.crashlytics, "ArticleContentShareGiftHolder", e)
                activity.showErrorSheet(
                    StringResources.bottom_sheet_dialog_fragment_technical_error_share_description,
                    { shareArticle(view, shareIntent) }
                )
            }
        }
    }

    private fun ArticleListActivity.showErrorSheet(descriptionResId: Int, retry: suspend () -> Unit) {
        val bottomSheet = JPBottomSheetDialogFragment()
        bottomSheet.setOptionalContentSetup {
            showTechnicalErrorSheet(
                descriptionResId,
                { bottomSheet.dismiss() },
                { retry() }
            )
        }
        bottomSheet.showNow(supportFragmentManager, null)
    }
}
