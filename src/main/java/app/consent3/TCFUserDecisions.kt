/*
 * Groups decisions by kind. The first three lists may be null, and ad tech providers default to an
 * empty list.
 */
package app.consent3

data class TCFUserDecisions(
    val purposes: List<TCFUserDecisionOnPurpose>?,
    val specialFeatures: List<TCFUserDecisionOnSpecialFeature>?,
    val vendors: List<TCFUserDecisionOnVendor>?,
    val adTechProviders: List<TCFConsentDecision> = emptyList(),
)
