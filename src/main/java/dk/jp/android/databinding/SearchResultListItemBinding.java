// Hand-written view binding for layout/search_result_list_item.xml, in the form the view-binding generator gives it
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
 * Holds the views of one search hit row, found once so callers set its texts and lock icon through
 * fields instead of searching the tree each time.
 */
public final class SearchResultListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionName;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView relativeTimestamp;

  @NonNull
  public final TextView headline;

  @NonNull
  public final TextView teaser;

  @NonNull
  public final ImageView locked;

  /**
   * Private, so bind is the only way in; every field is therefore non-null once a binding exists.
   */
  private SearchResultListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView sectionName, @NonNull View divider, @NonNull TextView relativeTimestamp, @NonNull TextView headline, @NonNull TextView teaser, @NonNull ImageView locked) {
    this.rootView = rootView;
    this.sectionName = sectionName;
    this.divider = divider;
    this.relativeTimestamp = relativeTimestamp;
    this.headline = headline;
    this.teaser = teaser;
    this.locked = locked;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up each child in a fixed order and leaves the labelled block at the first absent one,
   * with id still set to that view's id; if divider exists but relative_timestamp does not, the
   * message names relative_timestamp even when later views are also missing.
   */
  @NonNull
  public static SearchResultListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.section_name;
      TextView sectionName = rootView.findViewById(id);
      if (sectionName == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.relative_timestamp;
      TextView relativeTimestamp = rootView.findViewById(id);
      if (relativeTimestamp == null) {
        break missingId;
      }

      id = R.id.headline;
      TextView headline = rootView.findViewById(id);
      if (headline == null) {
        break missingId;
      }

      id = R.id.teaser;
      TextView teaser = rootView.findViewById(id);
      if (teaser == null) {
        break missingId;
      }

      id = R.id.locked;
      ImageView locked = rootView.findViewById(id);
      if (locked == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; any other type fails with ClassCastException here,
      // after all children were found.
      return new SearchResultListItemBinding((LinearLayout) rootView, sectionName, divider, relativeTimestamp, headline, teaser, locked);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The type is NullPointerException although nothing null is dereferenced, so code that handles
    // a missing view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
