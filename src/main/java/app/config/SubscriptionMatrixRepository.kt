/*
 * Reads a subscription matrix URL string from remote config on a background coroutine, parses it
 * into an HttpUrl and stores it in a StateFlow in the companion object, shared by all instances.
 * getMatrixUrl returns the stored URL as text, or falls back to a URL parsed from a string
 * resource while nothing valid has been published.
 */
package app.config

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.remoteconfig.get
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import app.firebase.FirebaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import app.analytics.nonBlankOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import dk.jp.android.R.string as StringResources

class SubscriptionMatrixRepository(private val firebaseProvider: FirebaseProvider) {

    fun fetchSubscriptionMatrix() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            try {
                val value = firebaseProvider.remoteConfig()[SUBSCRIPTION_MATRIX_STRING].asString().nonBlankOrNull()
                // Null here means the config value was blank, which leaves the state unchanged.
                if (value != null) {
                    try {
                        val matrixUrl = value.toHttpUrlOrNull()
                        // toHttpUrlOrNull gives null for text that is not a valid http or https
                        // URL, such as "not a url", so such a value is dropped and an earlier good
                        // URL is kept.
                        if (matrixUrl != null) {
                            subscriptionMatrixState.emit(matrixUrl)
                        }
                    } catch (ex: Exception) {
                        // Errors while parsing or emitting go to Crashlytics, while errors reading
                        // the config reach the outer catch and are only logged.
                        JPLog.logException(Firebase.crashlytics, SubscriptionLogTag.get(), ex)
                    }
                }
            } catch (ex: Exception) {
                JPLog.logError(SubscriptionLogTag.get(), "Failed to fetch subscriptionMatrixUrl: $ex")
            }
        }
    }

    companion object {
        private const val SUBSCRIPTION_MATRIX_STRING = "subscription_matrix_url_string_android"
        private val subscriptionMatrixState = MutableStateFlow<HttpUrl?>(null)

        fun getDefaultMatrixUrl() =
            JpApplication.appContext.getString(StringResources.bottom_sheet_dialog_fragment_no_access_call_to_action_url).toHttpUrlOrNull()

        /**
         * Yields null when no remote URL is stored and the resource text does not parse either.
         */
        fun getMatrixUrl(): String? = subscriptionMatrixState.value?.toString() ?: getDefaultMatrixUrl()?.toString()
    }
}
