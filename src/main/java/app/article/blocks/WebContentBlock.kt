/*
 * Describes web content, given as HTML or a URL with an open-in-browser flag, as a view type 8
 * item that can also build its own web view.
 */
package app.article.blocks

import android.content.Context
import android.view.LayoutInflater
import dk.jp.android.databinding.WebContentBinding
import dk.jp.android.features.recyclerViewViewStorage.StorageViewItem
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.webContent.JPWebView
import dk.jp.common.JPLog

class WebContentBlock(val html: String?=null, val url: String?=null,val openInBrowser: Boolean=false) : ContentItem, StorageViewItem {
    override val viewType: Int = 8

    /**
     * Inflates with no parent and without attaching, so the caller must add the returned view to a
     * layout.
     */
    fun inflateWebView(context: Context): JPWebView {
        return  WebContentBinding.inflate(LayoutInflater.from(context),null,false).root
    }

    override fun createView(selectedContext: Context): JPWebView? {
        var webView: JPWebView? = null

        // Falls back to the application context if inflating with the given one fails
        try {
            webView= inflateWebView(selectedContext)
        } catch (e: Exception) {
            try {
                webView= inflateWebView(selectedContext.applicationContext)
            } catch (e:Exception) {
                // Only the second failure is logged; the method then returns null.
                JPLog.logException(Firebase.crashlytics, "WebContent",  e, "")
            }
        }

        return webView
    }


}
