/*
 * Asks the activity's article list view model to load the section URL the fragment currently
 * shows, returning early when that view model reference has been cleared.
 */
package dk.jp.android.features.articleList

import androidx.fragment.app.Fragment

class FragmentTitleSync(
    private val activity: ArticleListActivity,
    private val fragment: Fragment) {

    suspend fun run() {

        val articleListViewModel =
            activity.articleListViewModelReference().get() ?: return

        // The fragment must be an ArticleListFragment, or this cast throws.
        val sectionUrl =
            (fragment as ArticleListFragment).getCurrentSectionUrl()
        articleListViewModel.loadSection(sectionUrl)

    }
}
