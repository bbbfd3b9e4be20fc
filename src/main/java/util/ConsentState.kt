/*
 * Models a stored three-way consent answer and converts between it and a yes or no.
 */
package util

/** A stored consent answer; UNINITIALIZED until the user has answered. */
enum class ConsentState {
    UNINITIALIZED,
    GIVEN,
    NOT_GIVEN,
}

/**
 * A Boolean never produces UNINITIALIZED.
 */
fun consentStateOf(given: Boolean): ConsentState = if (given) ConsentState.GIVEN else ConsentState.NOT_GIVEN

/** Only an explicit yes counts; an unanswered consent counts as no. */
fun isConsentGiven(state: ConsentState): Boolean = state == ConsentState.GIVEN
