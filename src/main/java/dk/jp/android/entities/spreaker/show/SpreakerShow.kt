package dk.jp.android.entities.spreaker.show

import http.u_2
import kotlinx.serialization.Serializable

@Serializable
data class SpreakerShow(
    var response: Response = Response()
) {
    companion object Utils {
        /**
         * The id becomes the last path segment of the v2 shows endpoint.
         */
        fun getHttpUrlFromId(id: String) : u_2 {
            return u_2.k.f("https://api.spreaker.com/v2/shows/$id")
        }
    }
}
