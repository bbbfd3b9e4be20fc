/*
 * Shows search items in a RecyclerView and picks each row's view type from the item's title.
 * Special titles mark the no-more, loading-more and no-connection footers, and any other title is
 * a result row. setResults replaces the whole list and redraws every row. Footer rows get their
 * message when they are created, so binding them changes nothing.
 */
package app.search

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import dk.jp.android.databinding.SearchFooterBinding
import dk.jp.android.R.layout as LayoutIds
import dk.jp.android.R.string as StringResources

import dk.jp.android.entities.capi.searchResults.SearchDocsItem

import java.lang.ref.WeakReference

class SearchResultsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Points to the most recently created loading-more holder; the weak reference lets that view
     * be collected once the list lets go of it.
     */
    var loadingMoreHolder: WeakReference<RecyclerView.ViewHolder>? = null

    private val items = mutableListOf<SearchDocsItem>()

    override fun getItemCount() = items.size

    /**
     * These codes must match the cases in onCreateViewHolder: 0 is no more, 1 is a result, 2 is
     * loading and 3 is no connection.
     */
    override fun getItemViewType(position: Int) =
            when(items[position].title){
                "VIEW_NO_MORE" -> {
                    0
                }

                "VIEW_LOADING_MORE" -> {
                    2
                }

                "NO_CONNECTION" -> {
                    3
                }
                else -> {
                    1
                }
            }


    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * Copies the elements of newResults, so later changes to the caller's list do not reach the
     * adapter.
     */
    fun setResults(newResults: List<SearchDocsItem>) {
        items.clear()
        items.addAll(newResults)
        refresh()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SearchResultViewHolder -> {
                holder.bind(items[position])
            }

            is FooterViewHolder -> {
                holder.bind()
            }

            is LoadingMoreViewHolder -> {
                holder.bind()
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {

            1 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.search_result_list_item, parent, false)

                return SearchResultViewHolder(view)
            }

            2 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.loading_more, parent, false)

                return LoadingMoreViewHolder(view).also {
                    this.loadingMoreHolder = WeakReference(it)
                }
            }

            else -> {
                // Types 0 and 3 share one footer layout and differ only in the message set here;
                // RecyclerView reuses a holder only for the type it was created for.
                val binding = SearchFooterBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                when(viewType){
                    3 -> binding.message.setText(StringResources.loading_no_internet)
                    else -> binding.message.setText(StringResources.no_more_search_result)
                }
                return FooterViewHolder(binding.root)
            }
        }

    }
}
