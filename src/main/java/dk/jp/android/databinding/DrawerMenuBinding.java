// Hand-written view binding for layout/drawer_menu.xml, in the form the view-binding generator gives it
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
 * Wraps a NavigationView that is itself the layout root, so bind has no child lookups that could
 * fail.
 */
public final class DrawerMenuBinding implements ViewBinding {
  @NonNull
  private final NavigationView rootView;

  @NonNull
  public final NavigationView navigation;

  private DrawerMenuBinding(@NonNull NavigationView rootView, @NonNull NavigationView navigation) {
    this.rootView = rootView;
    this.navigation = navigation;
  }

  @Override
  @NonNull
  public NavigationView getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the inflated view the parent's layout
    // parameters but still returns that view rather than the parent. Attaching is then done by
    // addView, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.drawer_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerMenuBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Both fields receive the same object, and a root that is not a NavigationView fails here with
    // ClassCastException.
    return new DrawerMenuBinding((NavigationView) rootView, (NavigationView) rootView);
  }
}
