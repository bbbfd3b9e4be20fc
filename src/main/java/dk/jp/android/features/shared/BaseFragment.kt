package dk.jp.android.features.shared

import android.content.Context
import androidx.fragment.app.Fragment
import dk.jp.android.features.articleList.ArticleListActivity
import app.analytics.createScaledContext

/**
 * Base fragment for the app.
 *
 * Applies scaled context to the fragment and provides access to the ArticleListActivity.
 *
 * @constructor Initializes a new instance of BaseFragment.
 */
open class BaseFragment : Fragment() {
    /**
     * Called when the fragment is attached to a context.
     *
     * @param context The context attached to the fragment.
     */
    override fun onAttach(context: Context) {
        // Passing the scaled context up makes this fragment's resources and inflation use it.
        super.onAttach(context.createScaledContext())
    }

    /**
     * This returns null when the fragment is detached or hosted by another activity type.
     */
    fun getArticleListActivity(): ArticleListActivity? = activity as? ArticleListActivity
}
