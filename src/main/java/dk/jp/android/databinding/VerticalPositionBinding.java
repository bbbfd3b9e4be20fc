// Hand-written view binding for layout/article_list_block_header.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Holds a list block header and its title; the header and the root are one and the same view.
 */
public final class VerticalPositionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Always the same object as rootView, because bind passes the root for both.
   */
  @NonNull
  public final LinearLayout headerView;

  @NonNull
  public final TextView titleView;

  private VerticalPositionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout headerView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.headerView = headerView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VerticalPositionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Only title_view is looked up; the header needs no lookup, since it is the root.
      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      // One cast serves both arguments, so the root must be a LinearLayout.
      return new VerticalPositionBinding((LinearLayout) rootView, (LinearLayout) rootView, titleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
