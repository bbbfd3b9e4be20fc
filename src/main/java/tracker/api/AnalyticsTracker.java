/*
 * Two-method interface: trackEvent takes three strings, and getTracker returns a NewSettingsData.
 */
package tracker.api;

import consent.settings.NewSettingsData;

public interface AnalyticsTracker {

    void trackEvent(String context, String path, String detailedPath);

    NewSettingsData getTracker();
}
