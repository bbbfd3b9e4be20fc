package app.readinglist

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The NonSwipeable marker makes SwipeToDeleteCallback skip the delete background and icon.
 */
class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), NonSwipeable
