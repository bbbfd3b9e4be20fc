/*
 * Turns a show's episode list into PodcastEpisodeBlock items and publishes them through a
 * StateFlow that starts empty. loadEpisodes builds the list on the calling thread. It then emits
 * the list on Dispatchers.Default inside viewModelScope, so nothing is emitted once the ViewModel
 * is cleared.
 */
package podcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.article.blocks.PodcastEpisodeBlock
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EpisodesViewModel : ViewModel() {

    private val itemsState = MutableStateFlow<List<PodcastEpisodeBlock>>(listOf())

    val items: StateFlow<List<PodcastEpisodeBlock>>
        get() = itemsState

    fun loadEpisodes(spreakerShowEpisodes: SpreakerShowEpisodes) {
        val items = mutableListOf<PodcastEpisodeBlock>()
        spreakerShowEpisodes.response.items.forEach { item ->
            items.add(PodcastEpisodeBlock(CompletableDeferred(item)) { CompletableDeferred(item) })
        }
        viewModelScope.launch(Dispatchers.Default) {
            // StateFlow drops a value equal to its current one, so reloading an identical list
            // does not notify collectors.
            itemsState.emit(items)
        }
    }
}
