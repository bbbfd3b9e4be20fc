/*
 * Forwards a failed Task's exception, together with the activity stored at construction, to
 * ArticleListActivity.logUpdateFailureOf; the listener keeps no other state.
 */
package app.articles.binding;

import com.google.android.gms.tasks.OnFailureListener;

import dk.jp.android.features.articleList.ArticleListActivity;

public final class ArticleListFailureListener implements OnFailureListener {

    public final ArticleListActivity activity;

    public ArticleListFailureListener(ArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception exception) {
        ArticleListActivity.logUpdateFailureOf(activity, exception);
    }
}
