/*
 * Forwards an access-rights refresh to the view model's auth manager.
 */
package dk.jp.android.features.articleView

internal class RefreshAccessRightsTask(private val model: ArticleViewModel)
{
    suspend fun run()
    {
        model.authManager.refreshAccessRights()
    }
}
