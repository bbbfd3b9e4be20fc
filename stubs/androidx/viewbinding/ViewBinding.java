// Stand-in for androidx.viewbinding (the Android Gradle plugin's view-binding runtime, not served):
// the interface that the hand-written binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
