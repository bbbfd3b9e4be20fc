package frontpage.blocks

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A simple abstract class for all the BlockViewHolder
 * @see RecyclerView.ViewHolder
 * @see View
 */
abstract class BlockViewHolder(view: View) : RecyclerView.ViewHolder(view)
