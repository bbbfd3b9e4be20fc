/*
 * Application base class whose constructor gives a yf.d_2 an anonymous yf.e_2, and that factory's
 * get builds the component from a zf.a_2 wrapped around this application. j returns
 * getComponent().j(), and onCreate calls initialize, which casts that result to
 * ApplicationInjector and injects the application into it.
 */
package app.base;

import android.app.Application;

import dk.jp.android.app.JpApplication;

public abstract class JpBaseApplication extends Application implements ag.b_2 {
  public boolean initialized = false;

  public final yf.d_2 component;

  public JpBaseApplication() {
    component =
            new yf.d_2(
                    new yf.e_2() {
                      @Override
                      public Object get() {
                        return b_2.a().a(new zf.a_2(JpBaseApplication.this)).b();
                      }
                    });
  }

  public final yf.d_2 getComponent() {
    return component;
  }

  public void initialize() {
    // The flag is set before injecting, so any later call to initialize, from onCreate or
    // elsewhere, skips injection.
    if (!initialized) {
      initialized = true;
      ((ApplicationInjector) j())
              .inject((JpApplication) ag.d_2.a(this));
    }
  }

  @Override
  public final Object j() {
    return getComponent().j();
  }

  @Override
  public void onCreate() {
    initialize();
    super.onCreate();
  }
}
