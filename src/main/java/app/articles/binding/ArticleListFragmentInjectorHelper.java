/*
 * Assigns the given Tracking instance straight into the fragment's tracking field; a null argument
 * is stored as is.
 */
package app.articles.binding;

import dk.jp.android.features.articleList.ArticleListFragment;

import app.analytics.Tracking;

public abstract class ArticleListFragmentInjectorHelper {

    public static void injectViewModel(ArticleListFragment fragment, Tracking stateViewModel) {
        fragment.tracking = stateViewModel;
    }
}
