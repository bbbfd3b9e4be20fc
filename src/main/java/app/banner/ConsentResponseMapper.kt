/*
 * Converts the SDK's PredefinedUIResponse into this package's response type, mapping the
 * interaction through UserInteractionMapper and copying consents and controllerId unchanged.
 */
package app.banner

import com.usercentrics.sdk.ui.PredefinedUIResponse

internal object ConsentResponseMapper {
    fun toConsentUserResponse(response: PredefinedUIResponse): UsercentricsConsentUserResponse =
        UsercentricsConsentUserResponse(
            userInteraction = UserInteractionMapper.toUserInteraction(response.userInteraction),
            consents = response.consents,
            controllerId = response.controllerId
        )
}
