// Hand-written view binding for layout/article_content_unsupported_content_placeholder.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Holds the text view shown in place of content the article screen cannot display, under a
 * LinearLayout root.
 */
public final class UnsupportedContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvUnsupportedContentPlaceholder;

  private UnsupportedContentBinding(@NonNull LinearLayout rootView, @NonNull TextView tvUnsupportedContentPlaceholder) {
    this.rootView = rootView;
    this.tvUnsupportedContentPlaceholder = tvUnsupportedContentPlaceholder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnsupportedContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_unsupported_content_placeholder;
      // Returns null when no child has this id, which sends control to the exception below.
      TextView tvUnsupportedContentPlaceholder = rootView.findViewById(id);
      if (tvUnsupportedContentPlaceholder == null) {
        break missingId;
      }

      // Reached only when the placeholder text view was found; the root must be a LinearLayout.
      return new UnsupportedContentBinding((LinearLayout) rootView, tvUnsupportedContentPlaceholder);
    }
    // The int id becomes its full resource name, so the message reads as a layout problem rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
