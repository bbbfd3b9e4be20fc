// Stand-in for one service of the consent SDK's settings (Usercentrics is not served). The
// obfuscated getters are the ones the code calls: B() template id, e() category slug,
// i() data processor (the name shown), d() settings id, z() sub-consents.
package com.usercentrics.sdk.v2.settings.data

class UsercentricsService(
    private val templateId: String,
    private val dataProcessor: String,
    private val categorySlug: String,
    private val settingsId: String = "",
) {
    fun B() = templateId
    fun e() = categorySlug
    fun i() = dataProcessor
    fun d() = settingsId
    fun z(): List<String> = emptyList()
}
