// Hand-written view binding for layout/article_list_block_header_extra_space.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Only bind is offered, so the caller inflates or finds the view itself and passes its root in.
 */
public final class ExtraSpaceBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View spaceView;

  private ExtraSpaceBinding(@NonNull View rootView, @NonNull View spaceView) {
    this.rootView = rootView;
    this.spaceView = spaceView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ExtraSpaceBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // rootView and spaceView are the same object, and since the cast is to View, any view type is
    // accepted.
    return new ExtraSpaceBinding((View) rootView, (View) rootView);
  }
}
