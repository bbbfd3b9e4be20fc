/*
 * Bundles the two ways an image can be loaded, a remote GlideUrl and inline image bytes, either of
 * which may be null.
 */
package image.glide

import com.bumptech.glide.load.model.GlideUrl

data class GlideLoadSource(
    val glideUrl: GlideUrl?,
    val base64EncodedImage: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GlideLoadSource

        if (glideUrl != other.glideUrl) return false
        // Arrays compare by identity under ==, so the bytes are compared by content here and in
        // hashCode, and two sources holding the same bytes compare equal and hash alike.
        if (base64EncodedImage != null) {
            if (other.base64EncodedImage == null) return false
            if (!base64EncodedImage.contentEquals(other.base64EncodedImage)) return false
        } else if (other.base64EncodedImage != null) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = glideUrl?.hashCode() ?: 0
        result = 31 * result + (base64EncodedImage?.contentHashCode() ?: 0)
        return result
    }
}
