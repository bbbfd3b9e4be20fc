/*
 * Shows a FrameLayout, such as the custom view a WebChromeClient hands over, in a full-screen
 * dialog. newInstance stores the view and its CustomViewCallback in plain fields, and
 * onViewCreated swaps the inflated layout's children for that view. Back presses go through
 * BackPressedCallback to exitFullscreen. The callback is told the view is hidden either by
 * exitFullscreen or, if that never ran, by onDetach.
 */
package dk.jp.android.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.analytics.createScaledContext
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.R.layout as LayoutIds

open class FullscreenDialogFragment : AppCompatDialogFragment() {
    private fun getHostActivity(): ArticleListActivity? {
        return activity as? ArticleListActivity
    }

    /**
     * Not saved in arguments or state, so a fragment recreated by the system has null here, and
     * onViewCreated leaves the inflated layout as it is.
     */
    var customView: FrameLayout? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null


    override fun onAttach(context: Context) {
        // The superclass receives the context from createScaledContext instead of the one passed
        // in.
        super.onAttach(context.createScaledContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(
            STYLE_NO_TITLE,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        )
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object :
            AppCompatDialog(requireActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                // The dialog is the lifecycle owner, so the callback goes away with the dialog; as
                // the most recently added enabled callback, it is consulted before earlier ones.
                requireActivity().onBackPressedDispatcher.addCallback(this, BackPressedCallback(this@FullscreenDialogFragment))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The super call's result is discarded; the view comes from fragment_fullscreen_dialog and
        // is not attached to container.
        return inflater.inflate(LayoutIds.fragment_fullscreen_dialog, container, false)
    }

    override fun onDetach() {
        // Covers removal by any path other than exitFullscreen, which nulls the callback first so
        // that it is not told twice.
        customViewCallback?.onCustomViewHidden()
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val custom = customView ?: return
        val layout = view as? ConstraintLayout ?: return

        // Replaces the inflated layout's children with the custom view, filling both dimensions.
        layout.removeAllViews()
        val set = ConstraintSet()
        set.clone(set)
        set.connect(custom.id, ConstraintSet.START, id, ConstraintSet.START)
        set.connect(custom.id, ConstraintSet.END, id, ConstraintSet.END)
        set.connect(custom.id, ConstraintSet.TOP, id, ConstraintSet.TOP)
        set.connect(custom.id, ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM)
        set.applyTo(layout)
        layout.addView(custom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun exitFullscreen() {
        // Does nothing unless the host is an ArticleListActivity; commit is asynchronous, so the
        // callback runs before the fragment is actually removed.
        getHostActivity()?.run {
            supportFragmentManager.beginTransaction().remove(this@FullscreenDialogFragment).commit()
            customViewCallback?.onCustomViewHidden()
            // Told once: onDetach then finds no callback to call again.
            customViewCallback = null
        }
    }

    companion object {
        fun newInstance(
            frameLayout: FrameLayout, callback: WebChromeClient.CustomViewCallback?
        ) = FullscreenDialogFragment().apply {
            customView = frameLayout
            this.customViewCallback = callback
        }
    }
}
