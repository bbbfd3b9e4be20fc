// Hand-written view binding for layout/search.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import dk.jp.android.features.shared.StatefullRecyclerView;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds the search screen: a StatefullRecyclerView for results, a text view for the empty case and
 * a progress bar for loading, all inside a FrameLayout root. inflate creates the tree and always
 * passes it to bind. bind checks the three children in order before the object exists, so every
 * field is non-null once built.
 */
public final class SearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final StatefullRecyclerView recyclerView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ProgressBar loadingView;

  private SearchBinding(@NonNull FrameLayout rootView, @NonNull StatefullRecyclerView recyclerView, @NonNull TextView emptyView, @NonNull ProgressBar loadingView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.emptyView = emptyView;
    this.loadingView = loadingView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only for layout parameters. The view is added below when attachToParent
    // is true, which also requires a non-null parent.
    View root = inflater.inflate(R.layout.search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recycler_view;
      // The result must be a StatefullRecyclerView, not just any RecyclerView; a plain
      // RecyclerView under this ID throws ClassCastException at this assignment.
      StatefullRecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = rootView.findViewById(id);
      if (loadingView == null) {
        break missingId;
      }

      // The root cast needs a FrameLayout root.
      return new SearchBinding((FrameLayout) rootView, recyclerView, emptyView, loadingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
