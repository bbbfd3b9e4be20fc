/*
 * Holds nullable consent and legitimate-interest choices for one vendor id.
 */
package app.consent3

data class TCFUserDecisionOnVendor(
    override val id: Int,
    override val consent: Boolean?,
    override val legitimateInterestConsent: Boolean?,
) : DecisionWithId, ConsentValues
