package app.analytics

import android.content.Context
import app.auth.AuthManager
import dagger.hilt.android.EntryPointAccessors

// Resolves the AuthManager through the application's entry point
class ArticleRepositoryHolder(applicationContext: Context) {
    /**
     * Resolved once, when the holder is constructed, from the application-level component.
     */
    val repository: AuthManager =
        EntryPointAccessors.fromApplication(
            applicationContext,
            ArticleRepositoryProvider::class.java
        ).getAuthManager()

    interface ArticleRepositoryProvider {
        fun getAuthManager(): AuthManager
    }
}
