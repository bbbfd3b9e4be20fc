/*
 * Holds image bytes and headers; isSvg checks only the first value under the exact lowercase
 * "content-type" key.
 */
package image

class ImageResponse(val payload: ByteArray, val headers: Map<String, List<String>>) {
    fun isSvg() = headers["content-type"]?.firstOrNull() == "image/svg+xml"
}
