/*
 * Holds the URL of embedded content as a view type 16 item.
 */
package app.article.blocks

import okhttp3.HttpUrl

class EmbedBlock(val httpUrl: HttpUrl): ContentItem {
    override val viewType: Int = 16
}
