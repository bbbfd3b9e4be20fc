// Hand-written view binding for layout/article_content_related_row.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a related-article row and exposes its title text and a locked-icon image. bind resolves
 * title_view and then locked_icon under the given root and throws for the first ID not found, so a
 * built row always has both views.
 */
public final class RelatedRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ImageView lockedIcon;

  private RelatedRowBinding(@NonNull LinearLayout rootView, @NonNull TextView titleView, @NonNull ImageView lockedIcon) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.lockedIcon = lockedIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RelatedRowBinding bind(@NonNull View rootView) {
    int id;
    // Because id is reassigned before each lookup, the failure path reads the ID of the check that
    // broke out. With title_view found and locked_icon absent, it reports locked_icon.
    missingId: {
      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.locked_icon;
      ImageView lockedIcon = rootView.findViewById(id);
      if (lockedIcon == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new RelatedRowBinding((LinearLayout) rootView, titleView, lockedIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
