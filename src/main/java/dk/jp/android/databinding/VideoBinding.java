// Hand-written view binding for layout/article_content_video.xml, in the form the view-binding generator gives it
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
 * Holds the thumbnail and caption views of a video block under a LinearLayout root.
 */
public final class VideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgThumb;

  @NonNull
  public final TextView tvVideoCaption;

  private VideoBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgThumb, @NonNull TextView tvVideoCaption) {
    this.rootView = rootView;
    this.imgThumb = imgThumb;
    this.tvVideoCaption = tvVideoCaption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up img_thumb then tv_video_caption; the first one absent ends the block and is named in
   * the message.
   */
  @NonNull
  public static VideoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.img_thumb;
      // The thumbnail view must be an ImageView or a subclass of it, or the assignment throws
      // ClassCastException.
      ImageView imgThumb = rootView.findViewById(id);
      if (imgThumb == null) {
        break missingId;
      }

      id = R.id.tv_video_caption;
      TextView tvVideoCaption = rootView.findViewById(id);
      if (tvVideoCaption == null) {
        break missingId;
      }

      // Both children exist here; the root must still be a LinearLayout for the cast.
      return new VideoBinding((LinearLayout) rootView, imgThumb, tvVideoCaption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
