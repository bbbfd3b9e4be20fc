/*
 * Bridges the swipe-refresh layout's j_2 callback to the article list fragment: each a() call
 * forwards to ArticleListFragment.onRefreshOf with the fragment captured at construction.
 */
package app.articles.binding;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.jp.android.features.articleList.ArticleListFragment;

public final class ArticleListFragmentRefreshListener implements SwipeRefreshLayout.j_2 {

    public final ArticleListFragment fragment;

    public ArticleListFragmentRefreshListener(ArticleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a() {
        ArticleListFragment.onRefreshOf(fragment);
    }
}
