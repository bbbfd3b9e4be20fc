package app.network

import app.bff.BffHost
import app.spreaker.PodcastHost
import okhttp3.OkHttpClient

/** The app's one OkHttpClient; requests to the back-end and podcast hosts follow the
 * BffHost and PodcastHost settings. */
object HttpClientProvider {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain -> chain.proceed(BffHost.redirect(chain.request())) }
            .addInterceptor { chain -> chain.proceed(PodcastHost.redirect(chain.request())) }
            .build()
    }

    fun client(): OkHttpClient = client
}
