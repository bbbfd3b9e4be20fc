/*
 * Shows one image full screen from an ImageItem passed in the arguments, with its caption in an
 * indefinite Snackbar. Callers must create it through newInstance so that onCreate can read the
 * item; onCreateView then loads the big URL into the zoomable viewer. Tapping the image dismisses
 * the dialog, and tapping the caption view toggles the Snackbar. The Snackbar is held only through
 * a weak reference, which createCaptionSnackbar sets and the toggle and show logic clear.
 */
package dk.jp.android.features.imageView

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.view.BigImageView
import com.google.android.material.snackbar.Snackbar

import dk.jp.android.databinding.ImageViewBinding
import dk.jp.android.utils.FullscreenDialogFragment

import java.lang.ref.WeakReference

import app.analytics.nonBlankOrNull
import app.analytics.parseNonBlankUri

class ImageViewFragment : dk.jp.android.utils.FullscreenDialogFragment() {

    private var binding: ImageViewBinding? = null
    /**
     * This is set only when the arguments hold a parcelled item; otherwise the first read in
     * onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var imageItem: ImageItem
    /**
     * The reference is weak, so the fragment never keeps the Snackbar alive on its own, and get()
     * can return null.
     */
    private var snackbarRef: WeakReference<com.google.android.material.snackbar.Snackbar>? = null

    companion object Factory {
        private const val IMAGE_ITEM_BUNDLE_KEY = "IMAGE_ITEM_BUNDLE_KEY"

        fun newInstance(imageItem: ImageItem): ImageViewFragment {
            return ImageViewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(IMAGE_ITEM_BUNDLE_KEY, imageItem)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 added the typed getParcelable overload, and older versions fall back to the
            // untyped one.
            val imageItem =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getParcelable(
                    IMAGE_ITEM_BUNDLE_KEY,
                    ImageItem::class.java
                )
                else it.getParcelable<ImageItem>(IMAGE_ITEM_BUNDLE_KEY)
            imageItem?.let { this.imageItem = it }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val binding = ImageViewBinding
            .inflate(inflater, container, false)
            .also { this.binding = it }
        binding.bigImageView.apply {
            setImageViewFactory(ImageViewFactory())
            setInitScaleType(BigImageView.INIT_SCALE_TYPE_FIT_CENTER)
            // If the URL is null or parseNonBlankUri yields null, nothing is loaded and the viewer
            // stays empty.
            imageItem.bigUrl?.parseNonBlankUri()
                ?.let { showImage(it) }
            setOnClickListener { closeOnClick(it) }
        }
        binding.captionView.setOnClickListener { handleCaptionClick(it) }

        return binding.root
    }

    // Hides the caption if it is visible, otherwise shows it
    private fun handleCaptionClick(view: View?) {
        // A live reference means the caption is showing; after dismissing it, clearing the
        // reference makes the next tap show it again.
        snackbarRef?.get()?.let {
            it.dismiss()
            snackbarRef?.clear()
        } ?: showCaption(imageItem.caption)
    }

    private fun closeOnClick(view: View?) {
        dismiss()
    }

    private fun showCaption(caption: String?) {
        // Any earlier Snackbar is dismissed first, so repeated calls never stack captions.
        snackbarRef?.get()?.dismiss()
        snackbarRef?.clear()

        // A null caption creates nothing, and the cleared reference then turns the show call below
        // into a no-op.
        caption?.let { createCaptionSnackbar(it) }

        snackbarRef?.get()?.show()
    }

    private fun createCaptionSnackbar(caption: String) {
        binding?.run {
            binding?.root?.let {
                // If the trimmed caption gives null from nonBlankOrNull, the function returns here
                // without making a Snackbar.
                Snackbar.make(
                    it,
                    caption
                        .trim()
                        .nonBlankOrNull()
                        ?: return,
                    Snackbar.LENGTH_INDEFINITE
                ).apply {
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            view.context,
                            dk.jp.android.R.color.imageCaption_background
                        )
                    )
                    // Allows up to five lines of caption text instead of the Snackbar default.
                    view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).maxLines =
                        5
                    // Only the weak reference is stored, and showCaption calls show() through it
                    // right after.
                    snackbarRef = WeakReference(this)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Cancels the shared loader's pending requests before the view goes away; nulling binding
        // then releases the view hierarchy.
        BigImageViewer.imageLoader().cancelAll()
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the caption appears again after the fragment returns from
        // the background.
        showCaption(imageItem.caption)
    }
}
