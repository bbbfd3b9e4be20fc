/*
 * Models one template block read through kotlinx serialization or Firestore, and maps its raw type
 * string to a BlockType each time blockType is read. Unrecognised or null types become UNKNOWN and
 * are logged, so callers always get a non-null value.
 */
package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.common.JPLog
import kotlinx.serialization.Serializable

@Serializable
@IgnoreExtraProperties
data class BlockItem(
    // region common
    var layout: String? = "",
    var headerText: String? = "",
    var elements: List<ElementsItem>? = null,
    var priority: Int? = 0,
    var banners: List<Banner>? = null,
    // endregion common

    // region block type definition
    var type: String? = "",
    // endregion block type definition
) {
    /**
     * Excluded from Firestore so this derived value is not stored as a field; it is recomputed
     * from type on every access.
     */
    @get:Exclude
    val blockType: BlockType
        get() {
            return when (this.type) {
                "Recommendation" -> {
                    BlockType.RECOMMENDATION_LIST
                }

                "ArticleList" -> {
                    BlockType.ARTICLE_LIST
                }

                "TrackingInfo" -> {
                    BlockType.TRACKING_INFO
                }

                "JobAdList" -> {
                    BlockType.JOB_AD_LIST
                }

                "Banner" -> {
                    BlockType.BANNER
                }

                else -> {
                    // Matching is exact and case-sensitive, so "banner" or a null type ends up
                    // here.
                    val unknownType = BlockType.UNKNOWN
                    JPLog.logInfoMessage(TAG, "Unknown blockItemType: ${this.type} - mapping to ${unknownType.name}")
                    unknownType
                }
            }
        }

    companion object {
        const val TAG = "BlockItem"
    }
}
