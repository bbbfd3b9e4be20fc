package dk.jp.android.entities.bff.gift

import kotlinx.serialization.Serializable

/**
 * The answer to creating a gift: the link that opens the gifted article without access, and the
 * article it was made for.
 */
@Serializable
data class GiftedContentCreated(
    val articleId: Int? = null,
    val nativeAppTokenUrl: String? = null,
)
