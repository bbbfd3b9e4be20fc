/*
 * Bottom sheet dialog that keeps the screen in portrait while it is resumed and opens with a peek
 * height equal to the longer side of the maximum window bounds. On pause the orientation is reset
 * through setScreenOrientation, but only while the article view is shown.
 */
package dk.jp.android.utils

import android.app.Dialog
import android.os.Bundle
import androidx.window.layout.WindowMetricsCalculator
import app.analytics.getArticleListActivity
import app.analytics.lockPortraitOrientation
import app.analytics.setScreenOrientation
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.math.max

open class LockedToPortraitBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Without an ArticleListActivity, the dialog keeps its default peek height.
        val act = getArticleListActivity() ?: return dialog
        // For maximum bounds of 1080 by 2400, the peek height is 2400 in both portrait and
        // landscape.
        val dimensions = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(act).bounds
        //Use the larger window dimension regardless of the current orientation
        val height = max(dimensions.width(), dimensions.height())
        (dialog as? BottomSheetDialog)?.run {
            behavior?.apply {
                peekHeight = height
            }
        }
        return dialog
    }

    override fun onPause() {
        getArticleListActivity()?.run {
            if (isArticleViewShown()) {
                setScreenOrientation()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        getArticleListActivity()?.run {
            lockPortraitOrientation()
        }
        super.onResume()
    }
}
