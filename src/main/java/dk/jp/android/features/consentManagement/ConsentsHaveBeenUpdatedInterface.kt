/*
 * Declares one suspending handler method, with no arguments and no result, for implementers to
 * provide.
 */
package dk.jp.android.features.consentManagement

interface ConsentsHaveBeenUpdatedInterface {
    suspend fun handleConsentUpdate()
}
