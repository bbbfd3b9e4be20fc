/*
 * Builds one OkHttpClient lazily and returns that same instance on every call.
 */
package app.network

import app.auth2.LoginHost
import app.bff.BffHost
import app.spreaker.PodcastHost
import okhttp3.OkHttpClient

/** The app's one OkHttpClient; requests to the back-end, podcast and sign-in hosts
 * follow the BffHost, PodcastHost and LoginHost settings. */
object HttpClientProvider {
    private val client: OkHttpClient by lazy {
        // The interceptors run in order, and each one passes other hosts through unchanged, so
        // normally only the setting for the request's own host rewrites it.
        OkHttpClient.Builder()
            .addInterceptor { chain -> chain.proceed(BffHost.redirect(chain.request())) }
            .addInterceptor { chain -> chain.proceed(PodcastHost.redirect(chain.request())) }
            .addInterceptor { chain -> chain.proceed(LoginHost.redirect(chain.request())) }
            .build()
    }

    fun client(): OkHttpClient = client
}
