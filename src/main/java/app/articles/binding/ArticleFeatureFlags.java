/*
 * Reports whether the article feature is enabled; the answer is always true.
 */
package app.articles.binding;

public abstract class ArticleFeatureFlags {

    public static boolean isFeatureEnabled() {
        return true;
    }
}
