// Hand-written view binding for layout/fragment_reading_list.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a FrameLayout root holding a list inside a SwipeRefreshLayout, a progress bar, two
 * FrameLayout state containers and two included sub-layouts bound through
 * ConstraintEmptyContentBinding.
 */
public final class FragmentReadingListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout lSwipeRefresh;

  /**
   * constraintNoAccessContent and constraintEmptyContent share one binding type, but each wraps
   * the separate subtree found under its own id.
   */
  @NonNull
  public final ConstraintEmptyContentBinding constraintNoAccessContent;

  @NonNull
  public final ConstraintEmptyContentBinding constraintEmptyContent;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout emptyListTv;

  @NonNull
  public final FrameLayout noAccessLayout;

  private FragmentReadingListBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView list, @NonNull SwipeRefreshLayout lSwipeRefresh, @NonNull ConstraintEmptyContentBinding constraintNoAccessContent, @NonNull ConstraintEmptyContentBinding constraintEmptyContent, @NonNull ProgressBar progressBar, @NonNull FrameLayout emptyListTv, @NonNull FrameLayout noAccessLayout) {
    this.rootView = rootView;
    this.list = list;
    this.lSwipeRefresh = lSwipeRefresh;
    this.constraintNoAccessContent = constraintNoAccessContent;
    this.constraintEmptyContent = constraintEmptyContent;
    this.progressBar = progressBar;
    this.emptyListTv = emptyListTv;
    this.noAccessLayout = noAccessLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReadingListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent provides layout parameters only. addView does the attaching when asked, so the
    // returned binding always wraps the FrameLayout root.
    View root = inflater.inflate(R.layout.fragment_reading_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReadingListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.list;
      RecyclerView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.l_swipe_refresh;
      SwipeRefreshLayout lSwipeRefresh = rootView.findViewById(id);
      if (lSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.constraint_no_access_content;
      // The include is fetched as a plain View, because its concrete type belongs to the included
      // layout. It is then handed to ConstraintEmptyContentBinding.bind.
      View constraintNoAccessContent = rootView.findViewById(id);
      if (constraintNoAccessContent == null) {
        break missingId;
      }
      // The nested bind runs before the later ids are checked, so a missing progress_bar is
      // reported only after both nested bindings were built. If a nested bind throws, its
      // exception leaves this method directly instead of passing through the message below.
      ConstraintEmptyContentBinding binding_constraintNoAccessContent = ConstraintEmptyContentBinding.bind(constraintNoAccessContent);

      id = R.id.constraint_empty_content;
      View constraintEmptyContent = rootView.findViewById(id);
      if (constraintEmptyContent == null) {
        break missingId;
      }
      ConstraintEmptyContentBinding binding_constraintEmptyContent = ConstraintEmptyContentBinding.bind(constraintEmptyContent);

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.empty_list_tv;
      // emptyListTv is cast to FrameLayout, so the view under empty_list_tv must be a FrameLayout
      // or a subclass.
      FrameLayout emptyListTv = rootView.findViewById(id);
      if (emptyListTv == null) {
        break missingId;
      }

      id = R.id.no_access_layout;
      FrameLayout noAccessLayout = rootView.findViewById(id);
      if (noAccessLayout == null) {
        break missingId;
      }

      // The nested binding objects are stored, not the raw include views.
      return new FragmentReadingListBinding((FrameLayout) rootView, list, lSwipeRefresh, binding_constraintNoAccessContent, binding_constraintEmptyContent, progressBar, emptyListTv, noAccessLayout);
    }
    // For example, a missing no_access_layout ends the message with
    // "dk.jp.android:id/no_access_layout".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
