/*
 * Contract for a component that injects dependencies into an ArticleListFragment.
 */
package app.articles.binding;

import dk.jp.android.features.articleList.ArticleListFragment;

public interface ArticleListFragmentInjector {
    void inject(ArticleListFragment fragment);
}
