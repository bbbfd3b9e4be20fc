/*
 * Gives code outside injection an AuthManager; the lookup runs eagerly in the constructor, so
 * Hilt's application component must already exist.
 */
package app.analytics

import android.content.Context
import app.auth.AuthManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

// Resolves the AuthManager through the application's entry point
class ArticleRepositoryHolder(applicationContext: Context) {
    val repository: AuthManager =
        EntryPointAccessors.fromApplication(
            applicationContext,
            ArticleRepositoryProvider::class.java
        ).getAuthManager()

    /**
     * Must be installed in SingletonComponent because fromApplication reads from the
     * application-level component.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ArticleRepositoryProvider {
        fun getAuthManager(): AuthManager
    }
}
