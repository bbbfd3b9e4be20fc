/*
 * Holds a nullable consent choice for one special feature; it has no legitimate-interest field.
 */
package app.consent3

data class TCFUserDecisionOnSpecialFeature(
    override val id: Int,
    override val consent: Boolean?,
) : DecisionWithId
