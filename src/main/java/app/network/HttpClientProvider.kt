package app.network

import app.bff.BffHost
import okhttp3.OkHttpClient

/** The app's one OkHttpClient; requests to the back-end host follow the BffHost setting. */
object HttpClientProvider {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain -> chain.proceed(BffHost.redirect(chain.request())) }
            .build()
    }

    fun client(): OkHttpClient = client
}
