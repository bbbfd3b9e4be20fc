/*
 * Top-level serializable show payload that nests Response and then Show, with a companion URL
 * builder.
 */
package dk.jp.android.entities.spreaker.show

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlinx.serialization.Serializable

@Serializable
data class SpreakerShow(
    var response: Response = Response()
) {
    companion object Utils {
        /**
         * Returns null when the interpolated id produces an unparsable URL.
         */
        fun getHttpUrlFromId(id: String) : HttpUrl? {
            return "https://api.spreaker.com/v2/shows/$id".toHttpUrlOrNull()
        }
    }
}
