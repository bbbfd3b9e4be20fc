// Hand-written view binding for layout/article_content_review.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a review block made of a RecyclerView, a container of six star images, and text views for
 * rating type, title and teaser. Only an existing root is accepted. bind resolves the eleven
 * children one by one in declaration order, leaves the labeled block at the first null and reports
 * that ID, so a built instance always has every star and text view.
 */
public final class RatingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * starsContainer is looked up separately from the stars, so the stars are not required to be its
   * children; bind only needs each ID somewhere under the root.
   */
  @NonNull
  public final LinearLayout starsContainer;

  /**
   * There are six separate star fields and no array groups them, so any code that shows a rating
   * picks among them by field.
   */
  @NonNull
  public final ImageView star1;

  @NonNull
  public final ImageView star2;

  @NonNull
  public final ImageView star3;

  @NonNull
  public final ImageView star4;

  @NonNull
  public final ImageView star5;

  @NonNull
  public final ImageView star6;

  @NonNull
  public final TextView ratingTypeView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView teaserView;

  private RatingBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView, @NonNull LinearLayout starsContainer, @NonNull ImageView star1, @NonNull ImageView star2, @NonNull ImageView star3, @NonNull ImageView star4, @NonNull ImageView star5, @NonNull ImageView star6, @NonNull TextView ratingTypeView, @NonNull TextView titleView, @NonNull TextView teaserView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.starsContainer = starsContainer;
    this.star1 = star1;
    this.star2 = star2;
    this.star3 = star3;
    this.star4 = star4;
    this.star5 = star5;
    this.star6 = star6;
    this.ratingTypeView = ratingTypeView;
    this.titleView = titleView;
    this.teaserView = teaserView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatingBinding bind(@NonNull View rootView) {
    int id;
    // With eleven lookups, the order decides what the message names. If star4 and teaser_view are
    // both missing, the block stops at star4 and reports that ID, and teaser_view is never looked
    // up.
    missingId: {
      id = R.id.recycler_view;
      // The variable type fixes the expected class: a view with this ID that is not a RecyclerView
      // throws ClassCastException instead of reaching the break.
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.stars_container;
      LinearLayout starsContainer = rootView.findViewById(id);
      if (starsContainer == null) {
        break missingId;
      }

      id = R.id.star1;
      ImageView star1 = rootView.findViewById(id);
      if (star1 == null) {
        break missingId;
      }

      id = R.id.star2;
      ImageView star2 = rootView.findViewById(id);
      if (star2 == null) {
        break missingId;
      }

      id = R.id.star3;
      ImageView star3 = rootView.findViewById(id);
      if (star3 == null) {
        break missingId;
      }

      id = R.id.star4;
      ImageView star4 = rootView.findViewById(id);
      if (star4 == null) {
        break missingId;
      }

      id = R.id.star5;
      ImageView star5 = rootView.findViewById(id);
      if (star5 == null) {
        break missingId;
      }

      id = R.id.star6;
      ImageView star6 = rootView.findViewById(id);
      if (star6 == null) {
        break missingId;
      }

      id = R.id.rating_type_view;
      TextView ratingTypeView = rootView.findViewById(id);
      if (ratingTypeView == null) {
        break missingId;
      }

      // title_view and recycler_view are IDs that other bindings here also look up. The search
      // starts at this root, so only views inside this tree count.
      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.teaser_view;
      TextView teaserView = rootView.findViewById(id);
      if (teaserView == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout for this cast to succeed.
      return new RatingBinding((LinearLayout) rootView, recyclerView, starsContainer, star1, star2, star3, star4, star5, star6, ratingTypeView, titleView, teaserView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
