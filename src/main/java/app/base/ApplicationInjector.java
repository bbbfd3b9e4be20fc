/*
 * One-method contract taking a JpApplication, which JpBaseApplication.initialize calls during
 * startup.
 */
package app.base;

import dk.jp.android.app.JpApplication;

public interface ApplicationInjector {
  void inject(JpApplication application);
}
