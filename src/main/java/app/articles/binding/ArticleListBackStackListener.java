/*
 * Adapts the fragment manager's l_2 callback to the article list screen: each c() call forwards to
 * ArticleListActivity.onBackStackChangedOf for the activity stored at construction.
 */
package app.articles.binding;

import androidx.fragment.app.FragmentManager;

import dk.jp.android.features.articleList.ArticleListActivity;

public final class ArticleListBackStackListener implements FragmentManager.l_2 {

    public final ArticleListActivity activity;

    public ArticleListBackStackListener(ArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void c() {
        ArticleListActivity.onBackStackChangedOf(activity);
    }
}
