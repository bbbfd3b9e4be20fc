/*
 * Serializable menu of nested section items plus default start pages. getFrontpageIds flattens the
 * whole section tree into one set of ids, seeded with two fixed ids.
 */
package dk.jp.android.entities.capi.menu

import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.features.articleList.ArticleListViewModel
import kotlinx.serialization.Serializable
import app.analytics.extractSectionIdOrFallback

@Serializable
@IgnoreExtraProperties
data class Menu(
    var defaultStartPages: DefaultStartPages? = null,
    var sections: List<SectionsItem>? = null,
) :  WhenSavedFromBFFInterface {
    override var whenSavedFromBFF: Long? = null
        set(value) {
            field = value
        }

    /**
     * Recurses into children before adding the item's own id, so every nesting level is collected.
     * Items without a url add nothing, and repeated ids collapse in the set.
     */
    private fun getSectionIds(sections: List<SectionsItem>): Set<String> {
        val set = mutableSetOf<String>()
        sections.forEach {
            it.children?.let { children ->
                set.addAll(getSectionIds(children))
            }
            it.url?.extractSectionIdOrFallback()?.let { id ->
                set.add(id)
            }
        }
        return set
    }

    /**
     * Holds the two fixed ids even when sections is null or empty.
     */
    fun getFrontpageIds(): Set<String> {
        val set = mutableSetOf<String>(
            ArticleListViewModel.frontpageId,
            ArticleListViewModel.latestNewsId
        )
        sections?.let {
            set.addAll(getSectionIds(it))
        }
        return set
    }
}
