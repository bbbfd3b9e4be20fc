/*
 * Receives the Google Mobile Ads initialization-complete callback and passes the status object
 * unchanged to the static JpApplication.onInitializationStatus; the listener keeps no state of its
 * own.
 */
package app.base;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import dk.jp.android.app.JpApplication;

public final class AdsInitListener implements OnInitializationCompleteListener {
  @Override
  public final void onInitializationComplete(InitializationStatus initializationStatus) {
    JpApplication.onInitializationStatus(initializationStatus);
  }
}
