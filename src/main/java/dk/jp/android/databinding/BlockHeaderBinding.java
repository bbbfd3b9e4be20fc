// Hand-written view binding for layout/article_list_block_header_frapi_zone.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Typed references for the article_list_block_header_frapi_zone layout. There is only bind, so the
 * caller must supply an inflated view.
 */
public final class BlockHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root: bind casts rootView instead of looking up a header id, so this
   * LinearLayout needs no id of its own.
   */
  @NonNull
  public final LinearLayout headerView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final View dividerView;

  private BlockHeaderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout headerView, @NonNull TextView titleView, @NonNull View dividerView) {
    this.rootView = rootView;
    this.headerView = headerView;
    this.titleView = titleView;
    this.dividerView = dividerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // ArticleListBinding also reads a title_view id. This lookup starts from this header's root,
      // so it searches only this view and its descendants.
      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.divider_view;
      View dividerView = rootView.findViewById(id);
      if (dividerView == null) {
        break missingId;
      }

      // One cast of rootView to LinearLayout fills both the root and headerView. It throws
      // ClassCastException if the root is another type.
      return new BlockHeaderBinding((LinearLayout) rootView, (LinearLayout) rootView, titleView, dividerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
