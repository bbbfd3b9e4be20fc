/*
 * Wraps a footer row view; bind leaves it unchanged.
 */
package app.search

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    fun bind(){
    }
}
