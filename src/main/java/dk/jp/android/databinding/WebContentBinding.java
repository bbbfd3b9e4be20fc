// Hand-written view binding for layout/web_content.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;
import dk.jp.android.features.webContent.JPWebView;

/**
 * Wraps a layout whose root is the JPWebView itself, so the binding has no child fields.
 */
public final class WebContentBinding implements ViewBinding {
  @NonNull
  private final JPWebView rootView;

  private WebContentBinding(@NonNull JPWebView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public JPWebView getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching, so the parent only shapes the root's layout params, then adds the
   * root by hand when asked; attachToParent true needs a non-null parent.
   */
  @NonNull
  public static WebContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.web_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebContentBinding bind(@NonNull View rootView) {
    // Checked here because bind does no child lookup that would fail on a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root must be a JPWebView, or the cast throws.
    return new WebContentBinding((JPWebView) rootView);
  }
}
