/*
 * Stateless callback that casts the value to Boolean and hands it to
 * ArticleListActivity.onPermissionResult.
 */
package app.articles.binding;

import dk.jp.android.features.articleList.ArticleListActivity;

import app.result.ValueCallback;

public final class ArticleListValueCallback implements ValueCallback {
    @Override
    public final void accept(Object value) {
        ArticleListActivity.onPermissionResult((Boolean) value);
    }
}
