package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * The template of the article screen: its blocks (banners among them) for phones and tablets.
 */
@IgnoreExtraProperties
@Serializable
data class ArticleTemplate(
    override var metadata: TemplateMetadata? = null,
    override var blocks: List<BlockItem?>? = null,
    override var blocksTablet: List<BlockItem?>? = null,
) : WidthDependentTemplateInterface
