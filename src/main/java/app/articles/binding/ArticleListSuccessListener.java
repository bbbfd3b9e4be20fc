/*
 * On a successful Task, passes the result object uncast, together with the stored
 * ArticleRepository rather than an activity, to the static ArticleListActivity.onUpdateInfoOf.
 */
package app.articles.binding;

import com.google.android.gms.tasks.OnSuccessListener;

import dk.jp.android.features.articleList.ArticleListActivity;

import app.data.ArticleRepository;

public final class ArticleListSuccessListener implements OnSuccessListener {

    public final ArticleRepository repository;

    public ArticleListSuccessListener(ArticleRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void onSuccess(Object result) {
        ArticleListActivity.onUpdateInfoOf(repository, result);
    }
}
