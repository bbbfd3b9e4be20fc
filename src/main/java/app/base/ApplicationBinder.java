/*
 * Static helper that writes the given consent-management object into the application's field c,
 * overwriting whatever was there.
 */
package app.base;

import dk.jp.android.app.JpApplication;

import zg.AbstractConsentManagement;

public abstract class ApplicationBinder {
  public static void bindCallback(
          JpApplication application,
          AbstractConsentManagement abstractConsentManagement) {
    application.c = abstractConsentManagement;
  }
}
