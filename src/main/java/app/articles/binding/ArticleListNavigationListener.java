/*
 * Routes navigation bar item selections to ArticleListActivity.onBottomNavItemSelectedOf for the
 * stored activity; a() returns that method's boolean unchanged, so the activity decides whether
 * the selection is accepted.
 */
package app.articles.binding;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;

import dk.jp.android.features.articleList.ArticleListActivity;

public final class ArticleListNavigationListener implements NavigationBarView.c_2 {

    public final ArticleListActivity activity;

    public ArticleListNavigationListener(ArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean a(MenuItem item) {
        return ArticleListActivity.onBottomNavItemSelectedOf(activity, item);
    }
}
