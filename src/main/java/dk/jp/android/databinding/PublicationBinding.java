// Hand-written view binding for layout/article_content_header.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds an article header and exposes the publication information text, the teaser text and the
 * title text. bind resolves them in that order and throws at the first missing ID, so every field
 * of a built instance is non-null.
 */
public final class PublicationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView publicationInformation;

  @NonNull
  public final TextView tvTeaser;

  @NonNull
  public final TextView tvTitle;

  private PublicationBinding(@NonNull LinearLayout rootView, @NonNull TextView publicationInformation, @NonNull TextView tvTeaser, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.publicationInformation = publicationInformation;
    this.tvTeaser = tvTeaser;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PublicationBinding bind(@NonNull View rootView) {
    // The labeled block exits only by break, because its last statement returns. The code after it
    // therefore runs only when a lookup failed.
    int id;
    missingId: {
      id = R.id.publication_information;
      TextView publicationInformation = rootView.findViewById(id);
      if (publicationInformation == null) {
        break missingId;
      }

      id = R.id.tv_teaser;
      TextView tvTeaser = rootView.findViewById(id);
      if (tvTeaser == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new PublicationBinding((LinearLayout) rootView, publicationInformation, tvTeaser, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins a fixed prefix with the resource name, for example one ending in
    // id/tv_teaser when that view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
