/*
 * Sends a prepared logout request and picks the cleanup: a 200 reply clears the state store,
 * session store and browser state, and any other status resets the session.
 */
package app.auth

import app.network.HttpClientProvider

import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

import dk.jp.common.JPLog

import java.net.HttpURLConnection

internal class LogoutRequestBlock(
    private val request: Request,
    private val manager: OAuthAuthManagerCommon,
) {
    suspend operator fun invoke() {
        var response: Response? = null
        try {
            // This call blocks; if it throws, response stays null, nothing is cleared and only the
            // exception is logged.
            response = HttpClientProvider.client().newCall(request).execute()
            if (response.code == HttpURLConnection.HTTP_OK) {
                manager.stateStore.clear()
                manager.getSessionStore().clear()
                manager.resetBrowserState()
            } else {
                manager.resetSession()
            }
        } catch (exception: Exception) {
            JPLog.logException(manager.crashlytics, "OAuthAuthManagerCommon", exception.fillInStackTrace())
        } finally {
            // Closes the response on both success and error paths.
            response?.closeQuietly()
        }
    }
}
