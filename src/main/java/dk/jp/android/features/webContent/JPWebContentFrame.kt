/*
 * Hosts a single JPWebView inside an inflated constraint layout, so a web view can be moved
 * between hosts through the StorageViewHost calls. setStorageView detaches the incoming view from
 * wherever it is, pins it to all four edges of the root, and adds it with a height chosen for the
 * current orientation. getStorageView later finds it again by its id.
 */
package dk.jp.android.features.webContent

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import app.analytics.detachFromParent
import dk.jp.android.databinding.WebContentFrameBinding
import dk.jp.android.R.id as ResId
import dk.jp.android.features.recyclerViewViewStorage.StorageViewHost
import dk.jp.android.features.recyclerViewViewStorage.StorageView
import dk.jp.android.features.recyclerViewViewStorage.StorageViewItem
import dk.jp.android.features.recyclerViewViewStorage.StorageViewState

class JPWebContentFrame @JvmOverloads public constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), StorageViewHost {
    /**
     * Inflated with attachToParent set to true, so the root is already a child of this frame when
     * construction ends.
     */
    private val binding = WebContentFrameBinding.inflate(LayoutInflater.from(context), this, true)

    override fun getStorageView(): JPWebView? =
        binding.root.findViewById(ResId.web_content_webview)

    override fun setStorageView(storageView: StorageView) {
        val frame = binding.root
        // Anything other than a JPWebView is ignored, and the frame keeps its current content.
        val webView = storageView as? JPWebView ?: return

        // Remove any web view already hosted here before attaching the new one
        if (frame.childCount > 0) {
            frame.children.forEach { child ->
                (child as? JPWebView)?.detachFromParent()
            }
        }
        // A view can have only one parent, so the incoming web view is taken off its previous host
        // before addView.
        webView.detachFromParent()

        val set = ConstraintSet()
        set.clone(frame)
        set.connect(webView.id, ConstraintSet.START, frame.id, ConstraintSet.START)
        set.connect(webView.id, ConstraintSet.END, frame.id, ConstraintSet.END)
        set.connect(webView.id, ConstraintSet.TOP, frame.id, ConstraintSet.TOP)
        set.connect(webView.id, ConstraintSet.BOTTOM, frame.id, ConstraintSet.BOTTOM)
        set.applyTo(frame)

        val params = webView.layoutParamsFor(frame.resources.configuration.orientation)
        webView.minimumHeight = params.minimumHeight()
        // Height and minimum height depend on the current orientation.
        frame.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, params.height())
    }

    /**
     * Has no body, so binding an item or a state leaves the hosted view unchanged.
     */
    override fun bindContent(
        content: StorageViewItem?, viewState: StorageViewState
    ) {
    }
}
