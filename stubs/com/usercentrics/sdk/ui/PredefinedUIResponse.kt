// Stand-in for the consent SDK's answer from its dialogs (Usercentrics is not served): the
// consents as stored after the user's choice.
package com.usercentrics.sdk.ui

import com.usercentrics.sdk.UsercentricsServiceConsent

/**
 * Lacks the SDK's userInteraction.
 */
class PredefinedUIResponse(val consents: List<UsercentricsServiceConsent>)
