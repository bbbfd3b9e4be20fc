/*
 * Fetches the translation JSON for one language from the network base URL through RestClient,
 * passing the caller's headers on unchanged.
 */
package translations

import network.NetworkResolver
import rest.ConsentState
import rest.RestClient

class TranslationRepository(private val restClient: RestClient, private val networkResolver: NetworkResolver) :
    TranslationService {
    override fun fetchTranslations(language: String, headers: MutableMap<String, String>): ConsentState {
        val translationUrl = buildTranslationUrl(language)
        return restClient.get(translationUrl, headers)
    }

    fun buildTranslationUrl(language: String): String {
        // For example, base B and language "da" give B/translations/translations-da.json. The
        // language is inserted as given, without encoding.
        return "${networkResolver.baseUrl()}/translations/translations-${language}.json"
    }
}
