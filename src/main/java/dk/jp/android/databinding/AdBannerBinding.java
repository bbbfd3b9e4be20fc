// Hand-written view binding for layout/ad_banner.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;
import dk.jp.android.features.bannerAds.AdManagerAdViewCompat;

/**
 * Binds a layout whose root is itself the ad view, so the binding holds only the root and has no
 * child fields.
 */
public final class AdBannerBinding implements ViewBinding {
  @NonNull
  private final AdManagerAdViewCompat rootView;

  private AdBannerBinding(@NonNull AdManagerAdViewCompat rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AdManagerAdViewCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static AdBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToParent false and adds the view itself afterwards, so the binding is
    // built the same way in both cases. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.ad_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdBannerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast throws ClassCastException when the root is not an AdManagerAdViewCompat.
    return new AdBannerBinding((AdManagerAdViewCompat) rootView);
  }
}
