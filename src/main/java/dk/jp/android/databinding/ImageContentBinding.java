// Hand-written view binding for layout/article_content_top_image.xml, in the form the view-binding generator gives it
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
 * Same shape as ImageBinding, except the caption is looked up under tv_image_caption. bind is the
 * only factory and needs an already inflated LinearLayout root.
 */
public final class ImageContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView img;

  @NonNull
  public final TextView tvImageCaption;

  private ImageContentBinding(@NonNull LinearLayout rootView, @NonNull ImageView img, @NonNull TextView tvImageCaption) {
    this.rootView = rootView;
    this.img = img;
    this.tvImageCaption = tvImageCaption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // img is checked before the caption, so a root lacking both reports img.
      id = R.id.img;
      ImageView img = rootView.findViewById(id);
      if (img == null) {
        break missingId;
      }

      id = R.id.tv_image_caption;
      TextView tvImageCaption = rootView.findViewById(id);
      if (tvImageCaption == null) {
        break missingId;
      }

      // The root cast to LinearLayout comes after both lookups, so a root of another type fails
      // here with ClassCastException.
      return new ImageContentBinding((LinearLayout) rootView, img, tvImageCaption);
    }
    // For example, a root with img but no caption gives a message ending in
    // "dk.jp.android:id/tv_image_caption".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
