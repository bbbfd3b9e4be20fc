/*
 * Holds nullable consent and legitimate-interest choices for one numeric id.
 */
package app.consent3

data class TCFConsentDecision(
    override val consent: Boolean?,
    override val id: Int,
    override val legitimateInterestConsent: Boolean?,
) : ConsentValues
