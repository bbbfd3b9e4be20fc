/*
 * Turns an image source string into a GlideLoadSource and feeds it to Glide requests.
 * toGlideLoadSource accepts http or https URLs and base64 data URIs, and the two builder
 * extensions choose between the URL and the bytes when a request is built.
 */
package image.glide

import android.graphics.drawable.Drawable
import android.util.Base64
import app.analytics.nonBlankOrNull
import app.analytics.parseNonBlankUri
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

fun String.toGlideLoadSource(): GlideLoadSource? {
    val uri = this.parseNonBlankUri()
    // toHttpUrlOrNull returns null for schemes other than http and https. A data: URI, for
    // example, parses as a URI but yields a null glideUrl and is carried only by its bytes.
    val url = uri?.let {
        it.toString().toHttpUrlOrNull()?.let {
            GlideUrl(
                it.toString(),
                LazyHeaders.Builder()
                    .addHeader("Accept", "image/webp;q=1.0,image/jpeg;q=0.8,image/png;q=0.6,image/svg+xml;q=0.9,image/gif;q=0.7,*/*;q=0.5")
                    .build()
            )
        }
    }

    val base64Image = decodeDataUri(this)
    // The check uses the parsed URI rather than the GlideUrl, so a source that parsed as a
    // non-http URI is still returned, possibly with both fields null.
    return if (uri != null || base64Image != null) {
        GlideLoadSource(glideUrl = url, base64EncodedImage = base64Image)
    } else {
        JPLog.logException(
            crashlytics = Firebase.crashlytics,
            tag = "toGlideLoadSource",
            throwable = IllegalArgumentException("unableToConvert source into either an Url or an imageByteArray: $this"),
            message = ""
        )
        null
    }
}

fun decodeDataUri(source: String?): ByteArray? {
    return try {
        var decoded: ByteArray? = null
        source?.let { img ->
            val p = Regex("data:image/(.+);base64,(.+)", RegexOption.IGNORE_CASE)
            // Group 2 is the payload after ';base64,'. With no match the result stays null.
            val m = p.find(img)
            if (m != null) {
                val s = m.groups
                val base64 = s[2]?.value
                if (base64 != null) {
                    decoded = Base64.decode(base64, Base64.DEFAULT)
                }
            }
        }
        decoded
    } catch (e: Exception) {
        JPLog.logException(Firebase.crashlytics, "base64EncodedImageSourceToByteArray", e.fillInStackTrace(), "")
        null
    }
}

fun <TranscodeType> RequestBuilder<TranscodeType>.buildRequest(glideLoadSource: GlideLoadSource): RequestBuilder<TranscodeType> {
    val glideUrl = glideLoadSource.glideUrl
    val base64Image = glideLoadSource.base64EncodedImage
    // A null or blank value from toStringUrl() falls back to the byte array.
    // buildRequestFromManager instead uses glideUrl whenever it is non-null.
    return glideUrl?.toStringUrl()?.nonBlankOrNull()?.let { this.load(it) } ?: this.load(base64Image)
}

fun RequestManager.buildRequestFromManager(glideLoadSource: GlideLoadSource): RequestBuilder<Drawable> {
    val glideUrl = glideLoadSource.glideUrl
    val base64Image = glideLoadSource.base64EncodedImage
    // A non-null glideUrl is loaded as a GlideUrl, so its Accept header is sent. Otherwise the
    // bytes are loaded, and they may be null.
    return if (glideUrl != null) this.load(glideUrl) else this.load(base64Image)
}
