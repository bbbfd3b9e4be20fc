// Hand-written view binding for layout/article_list_job_ad.xml, in the form the view-binding generator gives it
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
 * Binds a job-ad list row from an existing root and exposes its title text, its job image and the
 * row itself. bind looks up each child in order, stops at the first one absent and reports it by
 * resource name.
 */
public final class JobAdBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ImageView imgJob;

  /**
   * applyView is not looked up by ID: bind passes the root in for it, so it is always the same
   * object as getRoot().
   */
  @NonNull
  public final LinearLayout applyView;

  private JobAdBinding(@NonNull LinearLayout rootView, @NonNull TextView titleView, @NonNull ImageView imgJob, @NonNull LinearLayout applyView) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.imgJob = imgJob;
    this.applyView = applyView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JobAdBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.img_job;
      ImageView imgJob = rootView.findViewById(id);
      if (imgJob == null) {
        break missingId;
      }

      // The root must be a LinearLayout, since it is cast twice here, once for rootView and once
      // for applyView.
      return new JobAdBinding((LinearLayout) rootView, titleView, imgJob, (LinearLayout) rootView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
