/*
 * Runnable that, whenever it runs, calls ArticleListActivity.refreshOf on the activity captured at
 * construction, so the refresh can be posted or scheduled for later.
 */
package app.articles.binding;

import dk.jp.android.features.articleList.ArticleListActivity;

public final class ArticleListRefreshTask implements Runnable {

    public final ArticleListActivity activity;

    public ArticleListRefreshTask(ArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ArticleListActivity.refreshOf(activity);
    }
}
