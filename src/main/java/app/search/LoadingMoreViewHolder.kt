/*
 * Wraps the loading-more row view; its bind and its attach and detach callbacks all leave the view
 * unchanged.
 */
package app.search

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LoadingMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnAttachStateChangeListener {

    fun bind() {

    }

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {

    }
}
