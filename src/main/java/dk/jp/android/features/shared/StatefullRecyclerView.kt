/*
 * Switches visibility among itself, a loading view and an empty view according to a state name. It
 * keeps only weak references to the two side views, so they can be collected with their layout.
 * Each setter applies the state again, so side views set late still get the right visibility.
 */
package dk.jp.android.features.shared

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * A RecyclerView with an empty view and a loading view beside it: the state decides which of the
 * three is shown, and the message goes into the empty view.
 */
class StatefullRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * EMPTY and ERROR look the same: both show the empty view.
     */
    enum class State { EMPTY, NORMAL, LOADING, ERROR }

    /**
     * Empty at first; until a view is set, applyState changes only the list's own visibility.
     */
    private var emptyView = WeakReference<View>(null)
    private var loadingView = WeakReference<View>(null)
    /**
     * Starts as EMPTY, so the list stays hidden until NORMAL is set.
     */
    private var state = State.EMPTY

    fun setEmptyView(view: WeakReference<out View>) {
        // Wraps the referent again, so a reference that was already cleared stays empty.
        emptyView = WeakReference(view.get())
        applyState()
    }

    fun setLoadingView(view: WeakReference<out View>) {
        loadingView = WeakReference(view.get())
        applyState()
    }

    /** The text the empty view shows (teaser, no results, error); null clears it. */
    fun setMsg(message: String?) {
        (emptyView.get() as? TextView)?.text = message
    }

    /** Takes a [State] name; an unknown name leaves the state as it is. */
    fun setState(stateName: String) {
        // Matching is exact and case-sensitive, so "loading" is ignored while "LOADING" applies.
        state = State.entries.firstOrNull { it.name == stateName } ?: return
        applyState()
    }

    private fun applyState() {
        // The list itself is visible only in NORMAL.
        visibility = if (state == State.NORMAL) View.VISIBLE else View.GONE
        loadingView.get()?.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE
        emptyView.get()?.visibility =
            if (state == State.EMPTY || state == State.ERROR) View.VISIBLE else View.GONE
    }
}
