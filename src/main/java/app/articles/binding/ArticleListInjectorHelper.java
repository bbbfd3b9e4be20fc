/*
 * Writes dependencies straight into fields of an ArticleListActivity, one static setter per field;
 * each call overwrites the field without any checks.
 */
package app.articles.binding;

import dk.jp.android.features.articleList.ArticleListActivity;

import app.analytics.Tracking;
import app.config.OneTimeMessageManager;
import app.consent.AbstractConsentManagement;

public abstract class ArticleListInjectorHelper {

    /**
     * Stores the given consent manager in the activity's consentManagement field.
     */
    public static void injectNavigator(ArticleListActivity activity, AbstractConsentManagement consentManagement) {
        activity.consentManagement = consentManagement;
    }

    public static void injectUiState(ArticleListActivity activity, Tracking tracking) {
        activity.tracking = tracking;
    }

    public static void injectLocale(ArticleListActivity activity, OneTimeMessageManager oneTimeDialogService) {
        activity.oneTimeDialogService = oneTimeDialogService;
    }
}
