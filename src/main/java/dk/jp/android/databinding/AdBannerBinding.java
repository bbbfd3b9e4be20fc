// Hand-written view binding for layout/ad_banner.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
// The root: the layout has a dk.jp.android.features.bannerAds.AdManagerAdViewCompat, which is not on the class path yet; held as ViewGroup until it is.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

public final class AdBannerBinding implements ViewBinding {
  @NonNull
  private final ViewGroup rootView;

  private AdBannerBinding(@NonNull ViewGroup rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static AdBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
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
    return new AdBannerBinding((ViewGroup) rootView);
  }
}
