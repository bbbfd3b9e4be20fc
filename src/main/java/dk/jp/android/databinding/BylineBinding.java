// Hand-written view binding for layout/article_content_byline.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Typed references for the article_content_byline layout, rooted at a LinearLayout: a container,
 * an authors list, an image, a divider and a spacer. All of them are required and found by id.
 */
public final class BylineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bylineContainer;

  @NonNull
  public final RecyclerView authorsList;

  @NonNull
  public final ImageView imgCrossPublishedByline;

  @NonNull
  public final View bylineDivider;

  @NonNull
  public final Space bylineSpacer;

  private BylineBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bylineContainer, @NonNull RecyclerView authorsList, @NonNull ImageView imgCrossPublishedByline, @NonNull View bylineDivider, @NonNull Space bylineSpacer) {
    this.rootView = rootView;
    this.bylineContainer = bylineContainer;
    this.authorsList = authorsList;
    this.imgCrossPublishedByline = imgCrossPublishedByline;
    this.bylineDivider = bylineDivider;
    this.bylineSpacer = bylineSpacer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BylineBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Found by id, so this can be any descendant with byline_container, or the root itself if
      // the root carries that id.
      id = R.id.byline_container;
      LinearLayout bylineContainer = rootView.findViewById(id);
      if (bylineContainer == null) {
        break missingId;
      }

      id = R.id.authors_list;
      // bind only stores the list; it sets no adapter or layout manager on it.
      RecyclerView authorsList = rootView.findViewById(id);
      if (authorsList == null) {
        break missingId;
      }

      id = R.id.img_cross_published_byline;
      ImageView imgCrossPublishedByline = rootView.findViewById(id);
      if (imgCrossPublishedByline == null) {
        break missingId;
      }

      id = R.id.byline_divider;
      View bylineDivider = rootView.findViewById(id);
      if (bylineDivider == null) {
        break missingId;
      }

      // The assignment to Space throws ClassCastException if the view with this id is another
      // type; bind does not return null in that case.
      id = R.id.byline_spacer;
      Space bylineSpacer = rootView.findViewById(id);
      if (bylineSpacer == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so this throws ClassCastException for any other root
      // type.
      return new BylineBinding((LinearLayout) rootView, bylineContainer, authorsList, imgCrossPublishedByline, bylineDivider, bylineSpacer);
    }
    // Reached only through a break, with id naming the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
