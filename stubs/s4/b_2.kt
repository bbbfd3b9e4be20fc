// Stand-in for the Gemius audience SDK's start-up call (not served), under the obfuscated name the
// code calls: s4.b_2.a(Context), made just before Config.setAppInfo. It keeps the application context;
// nothing is started or sent.
package s4

import android.content.Context

object b_2 {
    @Volatile var context: Context? = null; private set

    @JvmStatic fun a(context: Context) {
        this.context = context.applicationContext
    }
}
