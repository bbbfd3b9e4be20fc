/*
 * Fetches an image with a GET and a 10-second read timeout, and returns the body bytes with the
 * response headers. getImage opens the connection, and readImage connects, reads, then closes the
 * stream and disconnects.
 */
package image

import java.net.HttpURLConnection
import java.net.URL

class HttpImageLoader : ImageLoader {
    companion object

    override fun getImage(imageUrl: String): ImageResponse {
        val connection = URL(imageUrl).openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        connection.readTimeout = 10000
        return readImage(connection)
    }

    fun readImage(connection: HttpURLConnection): ImageResponse {
        try {
            connection.connect()
            val headers = connection.headerFields
            val payload = connection.inputStream.readBytes()
            return ImageResponse(payload, headers)
        } finally {
            // runCatching keeps a close failure from replacing the returned result or the original
            // exception. inputStream itself can throw here, for example on an error status.
            runCatching { connection.inputStream.close() }
            runCatching { connection.disconnect() }
        }
    }
}
