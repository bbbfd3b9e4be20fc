// Hand-written view binding for layout/article_content_podcast_list.xml, in the form the view-binding generator gives it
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
 * Binds a podcast list header and exposes the podcast image, its title and a status image. bind
 * resolves the three children in a fixed order and throws at the first one missing, naming it by
 * resource name, so a built instance holds all three.
 */
public final class PodcastHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView podcastImage;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ImageView statusView;

  private PodcastHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView podcastImage, @NonNull TextView titleView, @NonNull ImageView statusView) {
    this.rootView = rootView;
    this.podcastImage = podcastImage;
    this.titleView = titleView;
    this.statusView = statusView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides which ID the exception names when several are missing. With none
      // present, it reports podcast_image, because the block is left at the first check.
      id = R.id.podcast_image;
      ImageView podcastImage = rootView.findViewById(id);
      if (podcastImage == null) {
        break missingId;
      }

      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.status_view;
      ImageView statusView = rootView.findViewById(id);
      if (statusView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type throws ClassCastException here.
      return new PodcastHeaderBinding((LinearLayout) rootView, podcastImage, titleView, statusView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
