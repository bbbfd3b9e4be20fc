// Hand-written view binding for layout/podcast_lists_menu.xml, in the form the view-binding generator gives it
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
 * Inflates or wraps a podcast list menu whose root is a RecyclerView, exposed both as the root and
 * as fusedListView. inflate builds the tree and hands it to bind, which does no child lookups and
 * only rejects a null root.
 */
public final class PodcastListsMenuBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView fusedListView;

  private PodcastListsMenuBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView fusedListView) {
    this.rootView = rootView;
    this.fusedListView = fusedListView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastListsMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent provide layout parameters without
    // adding the view. The flag below then decides attachment and needs a non-null parent.
    View root = inflater.inflate(R.layout.podcast_lists_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PodcastListsMenuBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new PodcastListsMenuBinding((RecyclerView) rootView, (RecyclerView) rootView);
  }
}
