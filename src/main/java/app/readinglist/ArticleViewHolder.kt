package app.readinglist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.articles.binding.ArticleListContentLayoutType
import dk.jp.android.R
import dk.jp.android.entities.bff.readingList.ReadingListItem
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import frontpage.articlelist.FRAPIArticleHolder

/**
 * The NonSwipeable marker makes SwipeToDeleteCallback skip the delete background and icon.
 */
class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), NonSwipeable

/**
 * The reading-list screen's rows: the saved articles page by page, drawn as front-page article
 * rows. A swiped row is removed from the reading list.
 */
class ReadingListAdapter : RecyclerView.Adapter<FRAPIArticleHolder>() {
    private val items = mutableListOf<ReadingListItem>()

    /** The first page (offset 0) replaces the rows; later pages are appended. */
    fun addPage(page: ReadingListWithOffset) {
        if (page.offsetCurrent == 0) items.clear()
        items.addAll(page.readingListItems)
        notifyDataSetChanged()
    }

    fun hasItems(): Boolean = items.isNotEmpty()

    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * Removes the swiped row's article from the reading list. The row goes when the repository
     * removed it, otherwise it is drawn again in place.
     */
    suspend fun removeSwipedItem(viewHolder: RecyclerView.ViewHolder) {
        val position = viewHolder.bindingAdapterPosition
        val item = items.getOrNull(position) ?: return
        val repository = ReadingListRepositoryProvider(viewHolder.itemView.context.applicationContext).repository
        val result = item.frapiArticle.id?.let { repository.removeFromReadingList(it.toString()) }
        if (result == LoadResult.REMOVED) {
            items.removeAt(position)
            notifyItemRemoved(position)
        } else {
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FRAPIArticleHolder =
        FRAPIArticleHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.article_list_row_new_frapi_standard, parent, false)
        )

    override fun onBindViewHolder(holder: FRAPIArticleHolder, position: Int) {
        val article = items[position].frapiArticle
        holder.bind(article, ArticleListContentLayoutType.STANDARD_FRAPI_ARTICLE)
        holder.bindImage(article, ArticleListContentLayoutType.STANDARD_FRAPI_ARTICLE)
    }
}
