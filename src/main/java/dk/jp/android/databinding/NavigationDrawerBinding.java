// Hand-written view binding for layout/navigation_drawer.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.navigation.NavigationView;
import dk.jp.android.R;

/**
 * Inflates or wraps a navigation drawer whose root is the navigation view itself. inflate creates
 * the tree and passes it to bind; bind does no child lookups and only checks the root for null
 * before casting it.
 */
public final class NavigationDrawerBinding implements ViewBinding {
  @NonNull
  private final NavigationView rootView;

  /**
   * navigationView is the same object as the root, since bind passes the cast root for both
   * fields.
   */
  @NonNull
  public final NavigationView navigationView;

  private NavigationDrawerBinding(@NonNull NavigationView rootView, @NonNull NavigationView navigationView) {
    this.rootView = rootView;
    this.navigationView = navigationView;
  }

  @Override
  @NonNull
  public NavigationView getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationDrawerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationDrawerBinding bind(@NonNull View rootView) {
    // A null root fails here; without this check the cast would accept null and store it in both
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new NavigationDrawerBinding((NavigationView) rootView, (NavigationView) rootView);
  }
}
