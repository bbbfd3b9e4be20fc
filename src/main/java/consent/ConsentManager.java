/*
 * Contract for reading and replacing consent preferences, and for checking consent.
 */
package consent;

import preferences.ConsentPreferences;

public interface ConsentManager {
    ConsentPreferences getPreferences();

    void setPreferences(ConsentPreferences preferences);

    boolean isConsentGiven();
}
