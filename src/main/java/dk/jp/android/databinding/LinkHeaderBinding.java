// Hand-written view binding for layout/article_list_block_header_latest_news.xml, in the form the view-binding generator gives it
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
 * Binds a block header row and exposes its title text, its link image and the header container.
 * Only an existing root is accepted; bind resolves the two children in order and throws, naming
 * the first ID not found.
 */
public final class LinkHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * headerView always refers to the root itself, since bind passes the same object for both.
   */
  @NonNull
  public final LinearLayout headerView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ImageView linkView;

  private LinkHeaderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout headerView, @NonNull TextView titleView, @NonNull ImageView linkView) {
    this.rootView = rootView;
    this.headerView = headerView;
    this.titleView = titleView;
    this.linkView = linkView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkHeaderBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last ID tried, so the exception after the block names the missing child. If
    // only link_view is absent, title_view succeeds and the message carries link_view's resource
    // name.
    missingId: {
      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.link_view;
      ImageView linkView = rootView.findViewById(id);
      if (linkView == null) {
        break missingId;
      }

      return new LinkHeaderBinding((LinearLayout) rootView, (LinearLayout) rootView, titleView, linkView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
