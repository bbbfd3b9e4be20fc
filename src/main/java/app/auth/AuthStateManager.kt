/*
 * Keeps one AppAuth AuthState per process in a volatile field: clear swaps in a fresh, empty
 * state, and serializedState writes the current one out as JSON.
 */
package app.auth

import android.content.Context
import net.openid.appauth.AuthState

/**
 * Holds the AppAuth state of the current session (in memory; a new process starts signed out).
 */
class AuthStateManager(@Suppress("UNUSED_PARAMETER") context: Context) {
    @Volatile
    var current: AuthState = AuthState()
        private set

    val isAuthorized: Boolean get() = current.isAuthorized

    fun clear() {
        current = AuthState()
    }

    fun serializedState(): String = current.jsonSerializeString()
}
