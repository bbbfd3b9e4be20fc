// Hand-written view binding for layout/reading_list_badge.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads (the root only).
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Inflates or wraps a reading-list badge and exposes only its root FrameLayout. inflate creates
 * the tree and passes it to bind, which checks the root for null and casts it. No children are
 * looked up, so no missing-ID error can occur.
 */
public final class ReadingListBadgeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ReadingListBadgeBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadingListBadgeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout parameters here even though the view is not attached yet. If
    // attachToParent is true and parent is null, addView throws.
    View root = inflater.inflate(R.layout.reading_list_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadingListBadgeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ReadingListBadgeBinding((FrameLayout) rootView);
  }
}
