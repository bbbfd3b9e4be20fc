/*
 * Holds a consent template's identifier and version string together.
 */
package consent.settings

data class BasicConsentTemplate(
    val templateId: String,
    val version: String,
)
