/*
 * Contract for injecting dependencies into an ArticleListActivity; BaseArticleActivity casts its
 * generated component to this type.
 */
package app.articles.binding;

import dk.jp.android.features.articleList.ArticleListActivity;

public interface ArticleListInjector {
    void inject(ArticleListActivity activity);
}
