// Hand-written view binding for layout/article_content_quote.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Holds the quote text and source views of a quote block under a LinearLayout root.
 */
public final class TextItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvText;

  @NonNull
  public final TextView tvSource;

  private TextItemBinding(@NonNull LinearLayout rootView, @NonNull TextView tvText, @NonNull TextView tvSource) {
    this.rootView = rootView;
    this.tvText = tvText;
    this.tvSource = tvSource;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up tv_text before tv_source; when both are absent the message names only tv_text,
   * because the block is left at the first miss.
   */
  @NonNull
  public static TextItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_text;
      TextView tvText = rootView.findViewById(id);
      if (tvText == null) {
        break missingId;
      }

      id = R.id.tv_source;
      TextView tvSource = rootView.findViewById(id);
      if (tvSource == null) {
        break missingId;
      }

      // The root must be a LinearLayout; both children were found by this point.
      return new TextItemBinding((LinearLayout) rootView, tvText, tvSource);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
