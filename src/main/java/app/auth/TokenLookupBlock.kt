/*
 * Loads the account's tokens from the manager and turns any exception into a null result.
 */
package app.auth

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens

internal class TokenLookupBlock(
    private val manager: OAuthAuthManagerCommon,
) {
    suspend operator fun invoke(): Tokens? {
        return try {
            manager.loadAccountState()
        } catch (exception: Exception) {
            // Reports through the global Firebase crashlytics instance rather than the manager's.
            JPLog.logException(Firebase.crashlytics, "OAuthAuthManagerCommon", exception, "")
            null
        }
    }
}
