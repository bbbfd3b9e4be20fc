/*
 * Describes an article list template: its metadata, a latest-news element list, and separate
 * default and tablet block lists, which may contain null entries, readable through Firestore and
 * kotlinx serialization.
 */
package dk.jp.android.entities.capi.template

import app.articles2.ArticleIdentifiable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Firestore skips stored fields without a matching property, and id and idString are never written
 * to Firestore. idString is also left out of kotlinx output and gets its default when read.
 */
@IgnoreExtraProperties
@Serializable
data class ArticleListTemplate(
    @get:Exclude override var id: Int = 0,
    @Transient @get:Exclude  override var idString: String="",
    override var metadata: TemplateMetadata? = null,
    var latestnews:List<ElementsItem>?=null,
    override var blocks: List<BlockItem?>?=null,
    override var blocksTablet: List<BlockItem?>?=null
): ArticleIdentifiable, WidthDependentTemplateInterface
