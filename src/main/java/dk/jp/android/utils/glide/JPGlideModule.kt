/*
 * Configures Glide for the app: network image loads for GlideUrl models go through an OkHttp
 * client taken from HttpClientProvider, and an extra decoding path lets SVG input streams be shown
 * as PictureDrawable.
 */
package dk.jp.android.utils.glide

import android.content.Context
import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.module.AppGlideModule
import app.network.HttpClientProvider
import com.bumptech.glide.load.model.GlideUrl
import svg.SvgDecoder
import svg.SvgDrawableTranscoder
import com.caverock.androidsvg.SVG
import java.io.InputStream

@GlideModule
class JPGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // replace drops the loaders Glide had for the GlideUrl to InputStream pair, so URL loads
        // fetch their streams through this OkHttp-backed factory.
        registry.replace(
            GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(HttpClientProvider.client())
        )

        // Decoded SVG values are turned into PictureDrawable by
        // SvgDrawableTranscoder, with SvgDecoder handling InputStream data.
        registry.register(SVG::class.java, PictureDrawable::class.java, SvgDrawableTranscoder())
                .append(InputStream::class.java, SVG::class.java, SvgDecoder())
    }
}
