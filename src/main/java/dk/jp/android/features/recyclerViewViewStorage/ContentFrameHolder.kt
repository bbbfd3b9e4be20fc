package dk.jp.android.features.recyclerViewViewStorage

import android.view.View
import app.article.blocks.ContentItem
import app.article.holders.ArticleContentHolder

/**
 * Article block hosting a stored view (web content, banner ads); its item view is a
 * [StorageViewHost]. The stored view already holds its content, so binding draws nothing.
 */
class ContentFrameHolder(view: View) : ArticleContentHolder(view), StorageViewHolder {
    private val host: StorageViewHost? get() = itemView as? StorageViewHost

    override var recyclerViewViewStorageView: StorageView?
        get() = host?.getRecyclerViewViewStorageViewInterface()
        set(value) {
            value?.let { host?.setRecyclerViewViewStorageView(it) }
        }

    override fun bindContent(content: ContentItem) {}

    override fun detachStorageView(position: Int, onDetached: (StorageView) -> Unit) {
        recyclerViewViewStorageView?.let {
            it.handleOnRemove()
            onDetached(it)
        }
    }

    override fun resetView() {
        recyclerViewViewStorageView?.handleOnRemove()
    }
}
