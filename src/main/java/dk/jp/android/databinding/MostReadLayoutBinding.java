// Hand-written view binding for layout/article_list_row_new_frapi_most_read.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a most-read list row and exposes its rank and time text views. bind looks up rank, then
 * time, and throws on the first missing one, so callers can set both without null checks.
 */
public final class MostReadLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rank;

  @NonNull
  public final TextView time;

  private MostReadLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView rank, @NonNull TextView time) {
    this.rootView = rootView;
    this.rank = rank;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MostReadLayoutBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block because the error path below needs the last ID
    // tried. With rank present and time absent, it holds R.id.time.
    int id;
    missingId: {
      id = R.id.rank;
      TextView rank = rootView.findViewById(id);
      if (rank == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = rootView.findViewById(id);
      if (time == null) {
        break missingId;
      }

      return new MostReadLayoutBinding((LinearLayout) rootView, rank, time);
    }
    // getResourceName turns the integer ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
