/*
 * Holds one fixed UserInfo whose fields are all null or false, so anything that reads it sees a
 * user with no name, no id and no grant.
 */
package access

import android.content.Context
import app.serialization.SerializationInterface

/**
 * The user info the access state starts from before the first refresh answers: nothing known,
 * so no access.
 */
class UserInfoStore(
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") serializer: SerializationInterface,
) {
    /**
     * Built once from the defaults and never replaced: the property is a val and the constructor
     * arguments are not kept.
     */
    val userInfo: UserInfo = UserInfo()

    data class UserInfo(
        val emailAddress: String? = null,
        val nameOfUser: String? = null,
        val ssoId: String? = null,
        val grantAccess: Boolean = false,
        val grantAccessLight: Boolean = false,
        val hasAdFreeAccess: Boolean = false,
        val hasGiftGrant: Boolean = false,
        val hasReadingListGrant: Boolean = false,
    )
}
