/*
 * Plays two main-thread animations on the article list binding: a thumbnail pop-up placed over the
 * reading list tab, and a badge that fades in and out. Each function launches its work on Main
 * inside suspendCancellableCoroutine and resumes once the animation has started, so callers wait
 * for setup but not for the animation to end. A cancellation that has a cause is logged to
 * Crashlytics.
 */
package app.analytics

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import dk.jp.android.R
import androidx.appcompat.content.res.AppCompatResources
import dk.jp.android.databinding.ArticleListBinding
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import image.glide.loadImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.roundToInt

internal suspend fun ArticleListBinding.showReadingListAdded(thumbnail: String?) {
    coroutineScope {
        // The continuation is resumed inside the launched job, so this returns only after the
        // pop-up is placed and its transition has started.
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                val readingListTab: View? = try {
                    // The tab is looked up inside the first child of bottomNavigation; any
                    // exception is logged and treated as a missing tab, which skips the pop-up.
                    bottomNavigation.getChildAt(0)
                        .findViewById<View>(R.id.navigation_bottom_reading_list)
                } catch (e: Exception) {
                    JPLog.logException(Firebase.crashlytics, "ActivityMainBinding", e.fillInStackTrace(), "")
                    null
                }

                if (readingListTab == null) {
                    continuation.resume(Unit)
                    return@launch
                }

                if (thumbnail != null) {
                    popUp.run { ivPopUp.loadImage(thumbnail) }
                } else {
                    popUp.ivPopUp.setImageDrawable(
                        AppCompatResources.getDrawable(root.context, R.drawable.ic_article_reading_list_added_no_image)
                    )

                }

                // Center the pop-up horizontally over the reading list tab, just above the bottom navigation
                val halfTabWidth = (readingListTab.right - readingListTab.left) / 2.0
                // For a tab from left 200 to right 330, halfTabWidth is 65.0 and tabCenter is 265;
                // a 100 px card then gives marginStart 215.
                val tabCenter = readingListTab.left + halfTabWidth.roundToInt()
                val popUpWidth = popUp.card.width

                val marginStart = tabCenter - (popUpWidth / 2.0).roundToInt()

                val popUpHeight = popUp.card.height

                // The margin is measured from the anchor's top, so the card's bottom edge lands
                // margin_small above the top of the bottom navigation.
                val marginTop =
                    bottomNavigation.top - anchor.top - (popUpHeight + root.resources.getDimension(
                        R.dimen.margin_small)).roundToInt()

                val popUpLayoutParams = popUp.root.layoutParams as ConstraintLayout.LayoutParams

                popUpLayoutParams.topToTop = anchor.id
                popUpLayoutParams.leftToLeft = anchor.id
                popUpLayoutParams.leftMargin = marginStart
                popUpLayoutParams.topMargin = marginTop

                popUp.root.run {
                    requestLayout()
                    // Jumping to the start state first replays the pop-up from the beginning, even
                    // if an earlier run left it in the end state.
                    jumpToState(R.id.article_reading_list_added_start)
                    enableTransition(R.id.article_reading_list_added_transition_start, true)
                    enableTransition(R.id.article_reading_list_added_transition_end, true)
                    transitionToState(R.id.article_reading_list_added_end)
                }


                continuation.resume(Unit)
            }
            // Only a non-null cause is logged; a plain cancellation logs nothing.
            continuation.invokeOnCancellation {
                it?.let { e ->
                    JPLog.logException(Firebase.crashlytics, "ActivityMainBinding", e.fillInStackTrace())
                }
            }
        }
    }
}

internal suspend fun ArticleListBinding.showBadgeLayout() {
    val duration = 750L
    coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {

                // Alpha is reset to 0 before the view becomes visible, so each fade starts from
                // invisible.
                val badgeView = badge.root.apply { alpha = 0f }

                badgeView.visibility = View.VISIBLE
                badgeView.requestLayout()

                // Fade in, then fade out again after a short pause and hide
                badgeView.animate().alpha(1f).setDuration(duration)
                    .withEndAction {
                        // The fade-out waits 500 ms after the fade-in ends, so the badge shows for
                        // about 2 s (750 + 500 + 750 ms) before it becomes GONE.
                        badgeView.animate().alpha(0f).setDuration(duration).withEndAction {
                            badgeView.visibility = View.GONE
                        }.setStartDelay(500).start()
                    }.start()
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation {
                it?.let { e ->
                    JPLog.logException(Firebase.crashlytics, "ActivityMainBinding",
                        e.fillInStackTrace())
                }
            }
        }
    }
}
