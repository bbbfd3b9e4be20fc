// Hand-written view binding for layout/article_content_debug_overlay.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds the article_content_debug_overlay layout, whose root is a single TextView that is also the
 * only view it exposes.
 */
public final class DebugOverlayBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView overlayLabel;

  /**
   * bind passes the same TextView for both arguments, so rootView and overlayLabel are always one
   * object.
   */
  private DebugOverlayBinding(@NonNull TextView rootView, @NonNull TextView overlayLabel) {
    this.rootView = rootView;
    this.overlayLabel = overlayLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugOverlayBinding bind(@NonNull View rootView) {
    // There are no child lookups, so the only check is for a null root, which throws
    // NullPointerException with the message rootView. A root that is not a TextView throws
    // ClassCastException on the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new DebugOverlayBinding((TextView) rootView, (TextView) rootView);
  }
}
