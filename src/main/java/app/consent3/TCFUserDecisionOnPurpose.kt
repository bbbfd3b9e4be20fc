/*
 * Holds nullable consent and legitimate-interest choices for one purpose id.
 */
package app.consent3

data class TCFUserDecisionOnPurpose(
    override val id: Int,
    override val consent: Boolean?,
    override val legitimateInterestConsent: Boolean?,
) : DecisionWithId, ConsentValues
