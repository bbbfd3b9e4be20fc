// Stand-in for the Gemius audience SDK's settings (not served): keeps the flags it is handed;
// nothing is sent and no cookies are stored.
package com.gemius.sdk

import android.content.Context

object Config {
    private var loggingEnabled = false
    var appName: String? = null; private set
    var appVersion: String? = null; private set
    var userTrackingEnabled = false; private set

    @JvmStatic fun setAppInfo(name: String, version: String) { appName = name; appVersion = version }
    @JvmStatic fun setLoggingEnabled(enabled: Boolean) { loggingEnabled = enabled }
    @JvmStatic fun isLoggingEnabled() = loggingEnabled
    @JvmStatic fun setUserTrackingEnabled(enabled: Boolean) { userTrackingEnabled = enabled }
    /**
     * Does nothing here, whereas the Gemius SDK clears its stored tracking cookies.
     */
    @JvmStatic fun clearTrackingCookies(context: Context) = Unit
    /** Answers with the device's HTTP user agent. */
    @JvmStatic fun getSdkUserAgent(context: Context, callback: (String?) -> Unit) = callback(System.getProperty("http.agent"))
}
