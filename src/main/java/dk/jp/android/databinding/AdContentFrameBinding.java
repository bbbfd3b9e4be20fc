// Hand-written view binding for layout/ad_content_frame.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Holds the ad frame's root layout and six child views, found by id once in bind, as typed fields.
 */
public final class AdContentFrameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View topView;

  @NonNull
  public final View bottomView;

  @NonNull
  public final LinearLayout bannerBackground;

  @NonNull
  public final View bannerHeader;

  @NonNull
  public final View bannerFooter;

  @NonNull
  public final FrameLayout bannerContainer;

  private AdContentFrameBinding(@NonNull LinearLayout rootView, @NonNull View topView, @NonNull View bottomView, @NonNull LinearLayout bannerBackground, @NonNull View bannerHeader, @NonNull View bannerFooter, @NonNull FrameLayout bannerContainer) {
    this.rootView = rootView;
    this.topView = topView;
    this.bottomView = bottomView;
    this.bannerBackground = bannerBackground;
    this.bannerHeader = bannerHeader;
    this.bannerFooter = bannerFooter;
    this.bannerContainer = bannerContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdContentFrameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching, adds the view to the parent only when asked, and then binds.
    // When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.ad_content_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdContentFrameBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break it names the first view that was
    // missing.
    int id;
    // Labelled block: any missing view breaks out to the error below and skips the constructor.
    // The return runs only when all six views are found.
    missingId: {
      id = R.id.top_view;
      View topView = rootView.findViewById(id);
      if (topView == null) {
        break missingId;
      }

      id = R.id.bottom_view;
      View bottomView = rootView.findViewById(id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.banner_background;
      // The assignment fixes the generic findViewById's type, so a view of another type under this
      // id throws ClassCastException instead of breaking out.
      LinearLayout bannerBackground = rootView.findViewById(id);
      if (bannerBackground == null) {
        break missingId;
      }

      id = R.id.banner_header;
      View bannerHeader = rootView.findViewById(id);
      if (bannerHeader == null) {
        break missingId;
      }

      id = R.id.banner_footer;
      View bannerFooter = rootView.findViewById(id);
      if (bannerFooter == null) {
        break missingId;
      }

      id = R.id.banner_container;
      FrameLayout bannerContainer = rootView.findViewById(id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The root cast requires the layout's root to be a LinearLayout.
      return new AdContentFrameBinding((LinearLayout) rootView, topView, bottomView, bannerBackground, bannerHeader, bannerFooter, bannerContainer);
    }
    // Turns the id into its resource name, so a missing banner_container gives a message that
    // names that id rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
