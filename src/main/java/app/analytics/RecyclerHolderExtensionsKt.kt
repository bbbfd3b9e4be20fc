/*
 * Lets a ViewHolder get the coroutine scope of its item view's context, and read its binding
 * adapter position as null when it has none.
 */
package app.analytics

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope

internal fun RecyclerView.ViewHolder.getCoroutineScope(): CoroutineScope = itemView.context.getCoroutineScope()
internal val RecyclerView.ViewHolder.adapterPositionOrNull: Int?
    get() = if (bindingAdapterPosition != RecyclerView.NO_POSITION) bindingAdapterPosition else null
