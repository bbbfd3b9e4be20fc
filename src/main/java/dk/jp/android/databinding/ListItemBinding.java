// Hand-written view binding for layout/article_content_list_element.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds one list entry and exposes the marker text and the item text beside it. bind resolves
 * marker first, then list_item, and throws for the first one missing, so a built instance always
 * holds both.
 */
public final class ListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView marker;

  @NonNull
  public final TextView listItem;

  private ListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView marker, @NonNull TextView listItem) {
    this.rootView = rootView;
    this.marker = marker;
    this.listItem = listItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The search starts at the root and covers its descendants, so both views may sit at any
      // depth under it.
      id = R.id.marker;
      TextView marker = rootView.findViewById(id);
      if (marker == null) {
        break missingId;
      }

      id = R.id.list_item;
      TextView listItem = rootView.findViewById(id);
      if (listItem == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ListItemBinding((LinearLayout) rootView, marker, listItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
