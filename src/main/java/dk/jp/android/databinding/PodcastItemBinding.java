// Hand-written view binding for layout/article_content_podcast_list_item.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds one podcast episode row. It exposes the play/pause icon and its clickable frame, the
 * episode image, and four text views for title, position, duration and date. bind looks up all
 * seven children in a fixed order, leaves the labeled block at the first missing one and turns
 * that ID into the exception message. The object is built only when all seven are found.
 */
public final class PodcastItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * ivPlayPause and btnPlayPause are each looked up from the root, so bind does not require one to
   * contain the other.
   */
  @NonNull
  public final ImageView ivPlayPause;

  @NonNull
  public final FrameLayout btnPlayPause;

  @NonNull
  public final ImageView ivPodcastImage;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvPosition;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvDate;

  private PodcastItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivPlayPause, @NonNull FrameLayout btnPlayPause, @NonNull ImageView ivPodcastImage, @NonNull TextView tvTitle, @NonNull TextView tvPosition, @NonNull TextView tvDuration, @NonNull TextView tvDate) {
    this.rootView = rootView;
    this.ivPlayPause = ivPlayPause;
    this.btnPlayPause = btnPlayPause;
    this.ivPodcastImage = ivPodcastImage;
    this.tvTitle = tvTitle;
    this.tvPosition = tvPosition;
    this.tvDuration = tvDuration;
    this.tvDate = tvDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastItemBinding bind(@NonNull View rootView) {
    int id;
    // Every step follows the same pattern: store the ID, look it up under the root, break on null.
    // For example, a row lacking tv_duration passes the first five checks and reports tv_duration.
    missingId: {
      id = R.id.iv_play_pause;
      ImageView ivPlayPause = rootView.findViewById(id);
      if (ivPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      // The found view is assigned to a FrameLayout variable, so a view with this ID but of
      // another type throws ClassCastException instead of breaking out.
      FrameLayout btnPlayPause = rootView.findViewById(id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.iv_podcast_image;
      ImageView ivPodcastImage = rootView.findViewById(id);
      if (ivPodcastImage == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_position;
      TextView tvPosition = rootView.findViewById(id);
      if (tvPosition == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = rootView.findViewById(id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = rootView.findViewById(id);
      if (tvDate == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout root.
      return new PodcastItemBinding((LinearLayout) rootView, ivPlayPause, btnPlayPause, ivPodcastImage, tvTitle, tvPosition, tvDuration, tvDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
