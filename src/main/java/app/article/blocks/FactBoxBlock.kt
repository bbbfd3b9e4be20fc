/*
 * Holds a fact box item, view type 3, whose body is a list of already built content items.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.FactBoxItem

class FactBoxBlock(
    val expanded: Boolean,
    val type: String?,
    val header: String?,
    val factBody: List<ContentItem>
): ContentItem {
    override val viewType: Int = 3

    companion object FactBoxBlockFactory {
        /**
         * A null item gives a collapsed box with no type or header.
         */
        fun create(item: FactBoxItem?, factBody: List<ContentItem>): FactBoxBlock {
            return FactBoxBlock(
                expanded = item?.expand ?: false,
                type = item?.factBoxType,
                header = item?.header,
                factBody = factBody
            )
        }
    }
}
