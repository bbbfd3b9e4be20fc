/*
 * Receives an activity result as an untyped value, casts it to ActivityResult and forwards it with
 * the stored activity to ArticleListActivity.onUpdateResultOf; a value of any other type throws
 * ClassCastException.
 */
package app.articles.binding;

import androidx.activity.result.ActivityResult;

import dk.jp.android.features.articleList.ArticleListActivity;

import app.result.ValueCallback;

public final class ArticleListResultCallback implements ValueCallback {

    public final ArticleListActivity activity;

    public ArticleListResultCallback(ArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        ArticleListActivity.onUpdateResultOf(activity, (ActivityResult) value);
    }
}
