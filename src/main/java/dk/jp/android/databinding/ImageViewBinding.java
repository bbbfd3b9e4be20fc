// Hand-written view binding for layout/image_view.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.github.piasy.biv.view.BigImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Gives callers typed access to the zoomable image view and caption text of an inflated image
 * layout. inflate creates the view tree and always finishes through bind, which checks every
 * required child before building the object, so an instance never holds a null field.
 */
public final class ImageViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BigImageView bigImageView;

  @NonNull
  public final TextView captionView;

  private ImageViewBinding(@NonNull FrameLayout rootView, @NonNull BigImageView bigImageView, @NonNull TextView captionView) {
    this.rootView = rootView;
    this.bigImageView = bigImageView;
    this.captionView = captionView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToRoot false, a non-null parent still supplies layout parameters for the root,
    // and attaching is left to the flag below. The parent must be non-null when that flag is true.
    View root = inflater.inflate(R.layout.image_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageViewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first, so a break names the first missing child. For
    // example, without caption_view the exception reports caption_view's resource name.
    missingId: {
      id = R.id.big_image_view;
      BigImageView bigImageView = rootView.findViewById(id);
      if (bigImageView == null) {
        break missingId;
      }

      id = R.id.caption_view;
      TextView captionView = rootView.findViewById(id);
      if (captionView == null) {
        break missingId;
      }

      return new ImageViewBinding((FrameLayout) rootView, bigImageView, captionView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
