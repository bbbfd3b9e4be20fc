// Hand-written view binding for layout/fragment_podcast_list.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Wraps a RecyclerView that is the layout root. No child is searched for, so bind can never report
 * a missing view.
 */
public final class FragmentPodcastListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentPodcastListBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPodcastListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout parameters only. The explicit addView keeps the return value the
    // RecyclerView and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_podcast_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPodcastListBinding bind(@NonNull View rootView) {
    // The argument is checked at run time because the NonNull annotation is not enforced, and the
    // message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The one view fills both rootView and recyclerView. A root of another type throws
    // ClassCastException here.
    return new FragmentPodcastListBinding((RecyclerView) rootView, (RecyclerView) rootView);
  }
}
