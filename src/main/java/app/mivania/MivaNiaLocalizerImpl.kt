/*
 * Holds the MivaNia LegalBasisLocalization read from TranslationRepository. It stays null until
 * loadLocalization runs, and each call replaces it.
 */
package app.mivania

import app.translation.TranslationRepository
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization

class MivaNiaLocalizerImpl(
    private val translationRepository: TranslationRepository
) : MivaNiaLocalizer {

    override var mivaNiaLocalization: LegalBasisLocalization? = null
        private set

    override fun loadLocalization(language: String) {
        mivaNiaLocalization = translationRepository.getMivaNiaLocalization(language)
    }
}
