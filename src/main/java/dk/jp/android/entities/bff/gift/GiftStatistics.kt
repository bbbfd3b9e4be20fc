/*
 * Holds a monthly gift summary decoded from JSON, with extension functions that replace absent
 * fields by defaults: zero counts, a limit computed from the counts, and an earlier gift's link
 * found by article id.
 */
package dk.jp.android.entities.bff.gift

import kotlinx.serialization.Serializable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The user's gifts this month: how many may be given, how many were given, whether the limit is
 * reached, and the gifts already made (an article given before can be shared again with its link).
 */
@Serializable
data class GiftStatistics(
    val giftLimit: Int? = null,
    val giftsGiven: Int? = null,
    val hasLimitBeenReached: Boolean? = null,
    val giftedContent: List<GiftedContentCreated>? = null,
)

/**
 * An absent limit counts as 0, so a summary with no fields at all gives 0 >= 0 in
 * getHasLimitBeenReached, which is true.
 */
fun GiftStatistics.getGiftLimitWithFallback(): Int = giftLimit ?: 0

fun GiftStatistics.getGiftsGivenWithFallback(): Int = giftsGiven ?: 0

/** Without the flag, the limit is reached when the gifts given make up the limit. */
fun GiftStatistics.getHasLimitBeenReached(): Boolean =
    hasLimitBeenReached ?: (getGiftsGivenWithFallback() >= getGiftLimitWithFallback())

/** The link of an earlier gift of the article, or null when it was not given before. */
fun GiftStatistics.getNativeAppTokenHttpUrl(articleId: Int): HttpUrl? =
    giftedContent?.firstOrNull { it.articleId == articleId }?.nativeAppTokenUrl?.toHttpUrlOrNull()

/**
 * True only when no more gifts may be given and no earlier link can be reused; a link that
 * toHttpUrlOrNull cannot parse counts as no earlier gift.
 */
fun GiftStatistics.hasLimitBeenReachedAndArticleHasNotAlreadyBeenGiven(articleId: Int): Boolean =
    getHasLimitBeenReached() && getNativeAppTokenHttpUrl(articleId) == null
