// Hand-written view binding for layout/article_content_list.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a list container whose only exposed view is its root, so no child lookup happens and bind
 * never reports a missing ID.
 */
public final class ListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout listContentLayout;

  private ListBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout listContentLayout) {
    this.rootView = rootView;
    this.listContentLayout = listContentLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListBinding bind(@NonNull View rootView) {
    // Casting null would succeed and store a null root, so this check is what keeps getRoot() from
    // ever returning null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ListBinding((LinearLayout) rootView, (LinearLayout) rootView);
  }
}
