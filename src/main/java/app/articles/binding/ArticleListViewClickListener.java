/*
 * Forwards each click, with the clicked view, to ArticleListActivity.onViewClickOf for the
 * activity captured at construction.
 */
package app.articles.binding;

import android.view.View;

import dk.jp.android.features.articleList.ArticleListActivity;

public final class ArticleListViewClickListener implements View.OnClickListener {

    public final ArticleListActivity activity;

    public ArticleListViewClickListener(ArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ArticleListActivity.onViewClickOf(activity, view);
    }
}
