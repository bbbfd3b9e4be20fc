// Hand-written view binding for layout/article_view.xml, in the form the view-binding generator gives it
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
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Typed references for the article_view layout: a FrameLayout root holding a list, an
 * empty-content panel, a progress bar, an error container and a content container. All of them are
 * required.
 */
public final class ArticleViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Binding of the included constraint_empty_content view. BottomSheetDialogBinding uses the same
   * class for its content panel, so code written against ConstraintEmptyContentBinding serves
   * both.
   */
  @NonNull
  public final ConstraintEmptyContentBinding constraintEmptyContent;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout errorView;

  @NonNull
  public final FrameLayout contentLayout;

  private ArticleViewBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView recyclerView, @NonNull ConstraintEmptyContentBinding constraintEmptyContent, @NonNull ProgressBar progressBar, @NonNull FrameLayout errorView, @NonNull FrameLayout contentLayout) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.constraintEmptyContent = constraintEmptyContent;
    this.progressBar = progressBar;
    this.errorView = errorView;
    this.contentLayout = contentLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached, using parent only for layout parameters, then adds the root by hand if
    // asked. If attachToParent is true and parent is null, addView throws.
    View root = inflater.inflate(R.layout.article_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleViewBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks out here with id holding the id of the missing view.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.constraint_empty_content;
      View constraintEmptyContent = rootView.findViewById(id);
      if (constraintEmptyContent == null) {
        break missingId;
      }
      // ConstraintEmptyContentBinding.bind searches only inside the included view. A missing title
      // or button there throws before progress_bar and the later ids are checked.
      ConstraintEmptyContentBinding binding_constraintEmptyContent = ConstraintEmptyContentBinding.bind(constraintEmptyContent);

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.error_view;
      FrameLayout errorView = rootView.findViewById(id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.content_layout;
      FrameLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      // The cast of the root to FrameLayout throws ClassCastException for any other root type.
      return new ArticleViewBinding((FrameLayout) rootView, recyclerView, binding_constraintEmptyContent, progressBar, errorView, contentLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
